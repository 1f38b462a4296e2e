/*
 * The companion AdsActions shows and cancels toasts through the inherited impl, which must be a
 * ToastDisplay or the casts throw ClassCastException; level messages go through the inherited
 * showToast.
 */
package app.screen

import app.support2.MemoryAccessor
import app.support2.ToastDisplay
import com.talderix.easysudokupro.core.App

class AdsManager : MemoryAccessor() {
    companion object AdsActions : MemoryAccessor() {
        fun showForPlacement(placementText: String) {
            (impl as ToastDisplay).showQueued(App.instance, placementText)
        }

        fun showForLevel(levelId: Int) {
            showToast(App.instance, levelId)
        }

        fun reset() {
            (impl as ToastDisplay).cancel()
        }
    }
}
