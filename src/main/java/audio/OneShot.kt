package audio

import android.media.SoundPool

/** The shared pool of the short sound effects and the volume they play at (0..1). */
object OneShot {
    @Volatile
    var pool: SoundPool? = null

    @Volatile
    var volume: Float = SoundVolume.LOW.value
}

/** Plays a loaded sound once at the current volume. */
fun playSoundTask(soundId: Int) {
    val volume = OneShot.volume
    OneShot.pool?.play(soundId, volume, volume, 1, 0, 1f)
}
