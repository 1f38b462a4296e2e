package app.cache

/**
 * Insertion-ordered map that drops its eldest entry once it holds more than maxSize entries.
 */
class BoundedCache<K, V>(private val maxSize: Int) : LinkedHashMap<K, V>() {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?): Boolean = size > maxSize
}
