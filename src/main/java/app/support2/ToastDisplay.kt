/*
 * Common operations implemented by the SnackbarHelper and ToastHelper presenters; MemoryAccessor
 * picks one by API level.
 */
package app.support2

import android.content.Context

interface ToastDisplay {
    fun cancel()
    fun replaceAndShow(context: Context, text: String)
    fun showQueued(context: Context, text: String)
    fun showResource(context: Context, resId: Int)
}
