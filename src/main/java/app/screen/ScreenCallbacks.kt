/*
 * Three hooks for a screen element that loads, fails or closes.
 */
package app.screen

interface ScreenCallbacks {
    fun onLoaded()
    fun onFailed()
    fun onClosed()
}
