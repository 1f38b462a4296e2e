/*
 * Overrides the base class's two-throwable handle so that it does nothing.
 */
package app.error

import platform.BaseThrowableHandler

class ThrowableHandler : BaseThrowableHandler() {
    override fun handle(e1: Throwable, e2: Throwable) {
        // intentionally a no-op
    }
}
