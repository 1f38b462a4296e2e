package app.holder

import android.content.Context
import java.io.File
import java.util.Properties

/**
 * Reads one ad config file of "key=value" lines. There is no config server here (user and pass
 * would sign in to it): fetch reads the copy kept under the app's files dir, adconfig/ plus the file
 * name of [url], and a key that the file lacks, or a missing file, gives the key's default.
 */
open class BaseZoneFetcher(context: Context?, val url: String, user: String?, pass: String?) {
    private val file: File? = context?.let {
        File(File(it.applicationContext.filesDir, "adconfig"), url.substringAfterLast('/'))
    }

    @Volatile
    private var values: Map<String, String> = read()

    private fun read(): Map<String, String> {
        val f = file
        if (f == null || !f.isFile) {
            return emptyMap()
        }
        val properties = Properties()
        f.inputStream().use { properties.load(it) }
        return properties.stringPropertyNames().associateWith { properties.getProperty(it) }
    }

    /**
     * Re-reads the file; the callback gets whether a file was read and whether it gave values.
     */
    fun fetch(context: Context?, cacheExpirationSeconds: Long, callback: ((didFetch: Boolean, fetched: Boolean) -> Unit)? = null) {
        values = read()
        callback?.invoke(file?.isFile == true, values.isNotEmpty())
    }

    fun getString(key: ConfigKey<String>): String = values[key.key] ?: key.defaultValue

    fun getInt(key: ConfigKey<Int>): Int = values[key.key]?.trim()?.toIntOrNull() ?: key.defaultValue

    fun getLong(key: ConfigKey<Long>): Long = values[key.key]?.trim()?.toLongOrNull() ?: key.defaultValue

    fun getFloat(key: ConfigKey<Float>): Float = values[key.key]?.trim()?.toFloatOrNull() ?: key.defaultValue

    fun getBoolean(key: ConfigKey<Boolean>): Boolean =
        values[key.key]?.trim()?.toBooleanStrictOrNull() ?: key.defaultValue
}
