/*
 * Hosts a RewardedCountdownScreen inside a GlScreen and turns its two buttons into the screen's
 * flags: no-thanks clears dialogActive and watch-now sets watchRequested. Callers get the outcome
 * through countdownDeferred, which marks the screen busy and runs showAndGetState in a coroutine
 * on the main dispatcher. That coroutine clears busy afterwards and completes with the screen's
 * Boolean.
 */
package ads.dialog

import android.app.Activity
import android.graphics.Typeface
import app.font.FontScript
import app.graphics.GlRenderer
import app.locale.Language
import app.screen.GlScreen
import app.sound.ButtonSoundListener
import app.ui.event.ActionListener
import app.ui.event.InputHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import app.ui.BaseView

class RewardedCountdownDialog(activity: Activity, typeface: Typeface, numericType: FontScript, language: Language, worldWidth: Int, worldHeight: Int): GlScreen(activity) {

    val countdownScreen: RewardedCountdownScreen
    val countdownDeferred: () -> Deferred<Boolean>

    init {
        val textSize = GlRenderer.scaleTextSize(typeface, 140f)

        countdownScreen = RewardedCountdownScreen(activity, typeface, textSize, language, numericType, worldWidth, worldHeight)
        countdownScreen.setSoundListener(ButtonSoundListener.instance)
        addTarget(countdownScreen)
        countdownScreen.setActionListener(object: ActionListener {
            override fun onAction(sprite: InputHandler, param: Int) {
                // Clearing dialogActive makes showAndGetState return false; setting watchRequested
                // ends its loop early while dialogActive stays true, so it returns true.
                if (sprite == countdownScreen.noThanksButton)
                    countdownScreen.dialogActive.set(false)
                else if (sprite == countdownScreen.watchNowButton)
                    countdownScreen.watchRequested.set(true)
            }
        })
        // A lambda rather than a value, so each invocation starts a fresh run of the countdown.
        countdownDeferred = {
            busy = true
            CoroutineScope(Dispatchers.Main).async {
                val result = countdownScreen.showAndGetState()
                busy = false
                result
            }
        }
    }
}

// The framework's members under the names this layer calls them.

private fun GlRenderer.scaleTextSize(typeface: Typeface, height: Float) = fitTextSize(typeface, height)
/**
 * Resolves to the receiver itself, so the call in init passes ButtonSoundListener directly.
 */
private val ButtonSoundListener.instance get() = this
private fun GlScreen.addTarget(target: BaseView) = addParts(target)
