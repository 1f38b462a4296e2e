package app.holder

/**
 * One value of an ad config file: its key, and the default used while the file has no value for it.
 */
class ConfigKey<T>(val key: String, val defaultValue: T) {
    override fun toString(): String = key
}
