/*
 * Plays the dialog slide sound on show, and 100 ms after hide on a background coroutine, so hide
 * returns before the sound plays.
 */
package app.sound

import app.ui.GlTouchTarget
import com.talderix.firebase.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object DialogSoundListener : GlTouchTarget.Listener {
	override fun show() {
		SoundEffect.DIALOG_SLIDE01.play()
	}

	override fun hide() {
		try {
			CoroutineScope(
				Dispatchers.Default
			).launch {
				delay(100)
				SoundEffect.DIALOG_SLIDE01.play()
			}
		} catch (e: OutOfMemoryError) {
			AppLogger.reportSolo(e)
		}
	}
}
