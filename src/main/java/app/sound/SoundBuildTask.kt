/*
 * Creates the shared sound pool, copies the saved volume into it, then loads each effect and
 * stores its sound ID for play to use.
 */
package app.sound

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import app.log.LogLevel
import audio.OneShot
import app.logging.LoggerHolder
import app.util.DateFormatter

/**
 * Creates the shared [SoundPool] and loads every [SoundEffect] into it.
 */
fun buildSounds(context: Context) {
	try {
		// Below Lollipop the legacy constructor is used; both paths allow 8 simultaneous streams.
		OneShot.pool = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			@Suppress("DEPRECATION") SoundPool(8, AudioManager.STREAM_MUSIC, 0)
		} else {
			SoundPool.Builder().setAudioAttributes(
				AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
			).setMaxStreams(8).build()
		}
	} catch (e: Exception) {
		// On failure the pool is left as it was, and the loading below falls back to ID 0.
		val message = DateFormatter.format(e)
		LoggerHolder.logger?.log(LogLevel.ERROR, "OneShot", message)
	}
	val volume = SoundEffect.currentVolume.volume
	OneShot.volume = volume.value
	for (effect in SoundEffect.values()) {
		effect.soundId = try {
			// A null pool or a thrown load stores 0, which play treats as not loaded and skips.
			OneShot.pool?.load(context, effect.resId, 1) ?: 0
		} catch (e: Exception) {
			val message = "load resId:" + effect.resId + " " + DateFormatter.format(e)
			LoggerHolder.logger?.log(LogLevel.WARN, "OneShot", message)
			0
		}
	}
}
