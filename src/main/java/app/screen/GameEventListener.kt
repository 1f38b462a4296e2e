/*
 * Callback that receives an AppSettings value as a game event and can be written as a lambda.
 */
package app.screen

import com.talderix.easysudokupro.core.AppSettings

fun interface GameEventListener {
    fun onEvent(gameEvent: AppSettings)
}
