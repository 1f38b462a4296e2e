/*
 * Plays the button-push sound on stop; the other control callbacks do nothing.
 */
package app.sound

import app.ui.event.Controllable

object ButtonSoundListener : Controllable {
	override fun cancel() {}
	override fun start() {}
	override fun pause() {}
	override fun stop() {
		SoundEffect.BUTTON_PUSH02.play()
	}
}
