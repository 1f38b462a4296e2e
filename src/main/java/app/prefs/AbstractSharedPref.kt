package app.prefs

import android.content.Context
import com.talderix.sharedpref.SharedPrefException
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import app.logging.LoggerHolder
import app.log.LogLevel

/**
 * Shared preferences store whose reads and writes all run in order on one background thread.
 */
abstract class AbstractSharedPref {

    /**
     * One thread means queued tasks run in the order they were submitted, so a load sees every
     * save that was queued before it.
     */
    protected val scope = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    internal val prefsName: String
    /**
     * Held weakly so this store does not keep the listener alive. Once it is collected, failures
     * are logged instead.
     */
    internal val listener: WeakReference<ErrorListener>?

    constructor(prefsName: String) {
        this.prefsName = prefsName
        listener = null
    }

    constructor(prefsName: String, errorListener: ErrorListener) {
        this.prefsName = prefsName
        listener = WeakReference(errorListener)
    }

    private fun logError(message: String) {
        LoggerHolder.logger?.log(LogLevel.ERROR, "AbstractSharedPref", message)
    }

    internal fun logException(e: Throwable) {
        LoggerHolder.logger?.report(e)
    }

    /**
     * Saves a String value and waits for the write to finish.
     *
     * @param context
     * @param key
     * @param value
     * @return whether the value was written
     */
    @Synchronized
    fun commit(context: Context, key: String, value: String?): Boolean {
        // @Synchronized holds the lock while enqueueing, so calls from different threads are
        // queued in the order they take the lock. For this method and the loads, the lock stays
        // held while waiting, which blocks other callers.
        val deferred = CoroutineScope(scope).async {
            val committed = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
            committed.putString(key, value)
            // commit() writes to disk synchronously and returns false when the write fails; the
            // result is passed back to the caller unchanged.
            committed.commit().also {
                if (!it) {
                    // The key and value go either to the listener or into the logged exception
                    // message, never both.
                    listener?.get()?.onSaveFailed(key, value)
                        ?: logException(SharedPrefException("save failed k:$key v:$value"))
                }
            }
        }
        // Blocks the calling thread until this write and every task queued ahead of it have
        // finished.
        return runBlocking { deferred.await() }
    }

    /**
     * Loads the saved Int property at the key specified.
     *
     * @param context
     * @param key
     * @param defaultValue
     * @return
     */
    @Synchronized
    fun loadInt(context: Context, key: String?, defaultValue: Int): Int {
        val deferred = CoroutineScope(scope).async {
            val preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            preferences.getInt(key, defaultValue)
        }
        return runBlocking {
            try {
                // getInt throws ClassCastException if the key holds a value of another type; that
                // case lands in the catch below.
                deferred.await()
            }
            catch(e : Exception){
                // onLoadError returns Unit, which is non-null, so the logging block runs only when
                // no listener was given or it has been collected.
                listener?.get()?.onLoadError(e, key)?: run{
                    logError("key:$key $e")
                    logException(e)
                }
                // Any failure yields the caller's default, so callers cannot tell a failed read
                // from an absent key.
                defaultValue
            }
        }
    }

    /**
     * Loads the saved Long property at the key specified.
     *
     * @param context
     * @param key
     * @param defaultValue
     * @return
     */
    @Synchronized
    fun loadLong(context: Context, key: String, defaultValue: Long): Long {
        val deferred = CoroutineScope(scope).async {
            val preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            preferences.getLong(key, defaultValue)
        }
        return runBlocking {
            try {
                deferred.await()
            }
            catch(e : Exception){
                listener?.get()?.onLoadError(e, key)?: run{
                    logError("key:$key $e")
                    logException(e)
                }
                defaultValue
            }
        }
    }

    /**
     * Loads the saved String property at the key specified.
     *
     * @param context
     * @param key
     * @param defaultValue
     * @return
     */
    @Synchronized
    fun loadString(context: Context, key: String, defaultValue: String?): String? {
        val deferred = CoroutineScope(scope).async {
            val preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            preferences.getString(key, defaultValue)
        }
        return runBlocking {
            try {
                deferred.await()
            }
            catch(e : Exception){
                listener?.get()?.onLoadError(e, key)?: run{
                    logError("key:$key $e")
                    logException(e)
                }
                defaultValue
            }
        }
    }

    /**
     * Loads a saved boolean value from this data store.
     *
     * @param context
     * @param key
     * @param defaultValue
     * @return
     */
    @Synchronized
    fun loadBoolean(context: Context, key: String, defaultValue: Boolean): Boolean {
        val deferred = CoroutineScope(scope).async {
            val preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            preferences.getBoolean(key, defaultValue)
        }
        return runBlocking {
            try {
                deferred.await()
            }
            catch(e : Exception){
                listener?.get()?.onLoadError(e, key)?: run{
                    logError("key:$key $e")
                    logException(e)
                }
                defaultValue
            }
        }
    }

    /**
     * Saves an integer to the key provided. This function runs asynchronously,
     * but will run after any earlier operations.
     *
     * @param context
     * @param key
     * @param value
     */
    @Synchronized
    fun saveInt(context: Context, key: String?, value: Int) {
        // Returns at once without waiting. A failed commit is reported only through the listener
        // or the log, never to the caller.
        CoroutineScope(scope).launch {
            val committed = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
            committed.putInt(key, value)
            if (!committed.commit()) {
                listener?.get()?.onSaveFailed(key, value) ?: logException(
                    SharedPrefException("save failed k:$key v:$value")
                )
            }
        }
    }

    /**
     * Saves a long to the key provided. This function runs asynchronously,
     * but will run after any earlier operations.
     *
     * @param context
     * @param key
     * @param value
     */
    @Synchronized
    fun saveLong(context: Context, key: String, value: Long) {
        // Queued behind earlier operations, so a load called after this returns sees the new
        // value.
        CoroutineScope(scope).launch {
            val committed = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
            committed.putLong(key, value)
            if (!committed.commit()) {
                listener?.get()?.onSaveFailed(key, value) ?: logException(
                    SharedPrefException("save failed k:$key v:$value")
                )
            }
        }
    }

    /**
     * Saves a string to the key provided. This function runs asynchronously,
     * but will run after any earlier operations.
     *
     * @param context
     * @param key
     * @param value
     */
    @Synchronized
    fun saveString(context: Context, key: String, value: String?) {
        // A null value passed to putString removes the key, following SharedPreferences.Editor
        // rules.
        CoroutineScope(scope).launch {
            val committed = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
            committed.putString(key, value)
            if (!committed.commit()) {
                listener?.get()?.onSaveFailed(key, value) ?: logException(
                    SharedPrefException("save failed k:$key v:$value")
                )
            }
        }
    }

    /**
     * Saves a boolean to the key provided. This function runs asynchronously,
     * but will run after any earlier operations.
     *
     * @param context
     * @param key
     * @param value
     */
    @Synchronized
    fun saveBoolean(context: Context, key: String, value: Boolean) {
        // Each save opens its own editor, so a boolean save never shares a commit with other
        // pending writes.
        CoroutineScope(scope).launch {
            val committed = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
            committed.putBoolean(key, value)
            if (!committed.commit()) {
                listener?.get()?.onSaveFailed(key, value) ?: logException(
                    SharedPrefException("save failed k:$key v:$value")
                )
            }
        }
    }

    /**
     * Receives failed load or save operations. When no listener is set,
     * failures are logged instead.
     */
    interface ErrorListener {
        /**
         * Called when an exception occurs while loading a key.
         *
         * @param e
         * @param key
         */
        fun onLoadError(e: Exception, key: String?)

        /**
         * Notifies that a key has failed to save its value.
         *
         * @param key
         * @param value
         */
        fun onSaveFailed(key: String?, value: Any?)
    }
}
