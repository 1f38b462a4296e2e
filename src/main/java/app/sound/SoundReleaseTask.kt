package app.sound

import android.media.SoundPool
import audio.OneShot

/**
 * Releases [SoundPool] resources.
 */
fun releaseSounds() {
	// Does nothing when no pool has been built; soundIds are left unchanged.
	OneShot.pool?.release()
}
