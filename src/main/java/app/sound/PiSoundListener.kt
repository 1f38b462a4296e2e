/*
 * Plays the PI01 sound on start; the other control callbacks do nothing.
 */
package app.sound

import app.ui.event.Controllable

object PiSoundListener : Controllable {
	override fun cancel() {}
	override fun pause() {}
	override fun stop() {}
	override fun start() {
		SoundEffect.PI01.play()
	}
}
