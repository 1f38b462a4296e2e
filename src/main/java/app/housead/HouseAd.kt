package app.housead

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File

/**
 * The house ads ("More games": the maker's own apps). Their list comes from the maker's server,
 * which can't be had here: the ads are the entries of the app's files dir, housead/, and there are
 * none unless something puts them there. The list is read on a worker thread; then, on the main
 * thread, condition hears whether house ads are on (there are some) and answers whether they show.
 */
class HouseAd private constructor(context: Context) {
    private val dir = File(context.applicationContext.filesDir, "housead")

    /** Set once the list is read and holds at least one ad. */
    @Volatile
    var ready = false
        private set

    var condition: ((Boolean) -> Boolean)? = null

    init {
        Thread {
            ready = dir.listFiles()?.isNotEmpty() == true
            Handler(Looper.getMainLooper()).post { condition?.invoke(ready) }
        }.start()
    }

    companion object {
        fun create(context: Context) = HouseAd(context)
    }
}
