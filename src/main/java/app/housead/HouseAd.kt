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
    private val appContext = context.applicationContext
    private val dir = File(appContext.filesDir, "housead")

    /** Set once the list is read and holds at least one ad. */
    @Volatile
    var ready = false

    /** Set when the house ad dialog has some showcase to show. */
    var showFlag = false

    /** Whether house ads are on: there are some. */
    val shouldShow: Boolean get() = dir.listFiles()?.any { it.name.endsWith(".txt") } == true

    var condition: ((Boolean) -> Boolean)? = null

    init {
        Thread {
            ready = dir.listFiles()?.any { it.name.endsWith(".txt") } == true
            Handler(Looper.getMainLooper()).post { condition?.invoke(ready) }
        }.start()
    }

    /**
     * The ads: one housead/NAME.txt each, lines key=value: image (a file under housead/), width,
     * height, title, package, link (the class to launch; none: the store page).
     */
    fun loadAds(context: Context): List<AssetLoader> =
        (dir.listFiles { f -> f.name.endsWith(".txt") } ?: emptyArray()).sortedBy { it.name }.map { f ->
            val v = f.readLines().filter { '=' in it }.associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
            AssetLoader("housead/" + v["image"], v["width"]?.toIntOrNull() ?: 0, v["height"]?.toIntOrNull() ?: 0,
                v["title"] ?: "", v["package"] ?: "", v["link"]?.takeIf { it.isNotEmpty() })
        }

    /** Keeps whether the ads were ready and shown. */
    fun saveState() {
        appContext.getSharedPreferences("HouseAd", Context.MODE_PRIVATE).edit()
            .putBoolean("ready", ready).putBoolean("show", showFlag).apply()
    }

    companion object {
        /** The LevelScreen's way in: `HouseAd.factory.create(context)`. */
        val factory get() = this

        fun create(context: Context) = HouseAd(context)
    }
}
