/*
 * Restarts the renderer's activity by starting a new instance of activityClass and then finishing
 * the current one.
 */
package gl.screen

import android.content.Intent
import app.logging.LoggerHolder

class RestartActivityTask(private val screen: AbstractScreenRender, private val activityClass: Class<*>) {

    @Suppress("SwallowedException", "TooGenericExceptionCaught")
    fun restart() {
        try {
            screen.activity.startActivity(
                Intent(screen.activity, activityClass)
            )
            screen.activity.finish()
        } catch (e: Exception) {
            AbstractScreenRender.log("activity#restart() failed. $e")
            try {
                screen.activity.finish()
                AbstractScreenRender.log("activity#restart() failed. -> activity#finish succeeded.")
                LoggerHolder.sink?.error(e)
            } catch (e1: Exception) {
                e1.addSuppressed(e)
                LoggerHolder.sink?.error(e1)
            }
        }
    }
}
