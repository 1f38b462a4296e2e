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

class RewardedCountdownDialog(activity: Activity, typeface: Typeface, numericType: FontScript, language: Language, worldWidth: Int, worldHeight: Int): GlScreen(activity) {

    val countdownScreen: RewardedCountdownScreen
    val countdownDeferred: () -> Deferred<Boolean>

    init {
        // Drawn over the game, which shows through the countdown's backdrop.
        backgroundEnabled = false
        val textSize = GlRenderer.fitTextSize(typeface, 140f)

        countdownScreen = RewardedCountdownScreen(activity, typeface, textSize, language, numericType, worldWidth, worldHeight)
        countdownScreen.buttonSoundListener = ButtonSoundListener
        addParts(countdownScreen)
        countdownScreen.onChildClickListener = (object: ActionListener {
            override fun onAction(sprite: InputHandler, param: Int) {
                // No thanks clears dialogActive, so the wait returns false. Watch now leaves
                // dialogActive set, so the wait returns true.
                if (sprite == countdownScreen.noThanksButton)
                    countdownScreen.dialogActive.set(false)
                else if (sprite == countdownScreen.watchNowButton)
                    countdownScreen.watchRequested.set(true)
            }
        })
        // Each call starts a new coroutine on the main thread. busy is set before launch and
        // cleared only after the countdown ends.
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
