/*
 * Shows the runtime-exception toast on a new thread, which prepares its own Looper first and then
 * loops.
 */
package com.talderix.easysudokupro.core

import android.os.Looper

import com.talderix.easysudokupro.R

import com.shared.app.util.Toaster

internal class FatalErrorToastThread : Thread() {
    override fun run() {
        Looper.prepare()
        Toaster.Holder.INSTANCE.show(R.string.app_runtime_exception)
        Looper.loop()
    }
}
