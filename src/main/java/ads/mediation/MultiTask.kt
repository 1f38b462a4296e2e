/*
 * Serves several unrelated roles from one class. kind is fixed at construction and says what the
 * untyped first and second fields hold, and each method casts them to the types its role needs.
 * The secondary constructors set kind and fill the fields. withSetting, getCachedValue with
 * ensureValue, onComplete, then and get each work only on instances whose fields hold the types
 * they cast to; other kinds fail at the cast.
 */
package ads.mediation

import android.content.Intent
import android.text.TextUtils
import assetpack.ContextProvider
import assetpack.PackService
import completion.CompletionListener
import intents.IntentHandler
import intents.RequestRegistry
import provider.InstanceHolder
import provider.Provider
import scheduling.Scheduler
import settings.SettingApplier
import settings.SettingValue
import settings.SettingsCache
import settings.SettingsObserver
import settings.SettingsReader
import settings.ValueSource
import tracking.Tracker
import java.lang.ref.ReferenceQueue
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap

// Shared holder whose behaviour depends on kind
class MultiTask(val kind: Int) : SettingApplier, ValueSource, Provider, CompletionListener,
    com.google.android.gms.tasks.a_2<Any?, Any?> {

    var first: Any? = null

    var second: Any? = null

    init {
        // Only kind 2 starts with a concurrent map and a reference queue; kind 1, from
        // getInstance, starts with both fields null.
        if (2 == kind) {
            first = ConcurrentHashMap<Any, Any>(16, 0.75f, 10)
            second = ReferenceQueue<Any>()
        }
    }

    /**
     * Kind 0: first is a possibly null string and second holds the default zones.
     */
    constructor(first: String?, defaultZones: Array<MaioZone>) : this(0) {
        this.first = first

        this.second = defaultZones
    }

    constructor(first: Provider, second: Provider) : this(5) {
        this.first = first

        this.second = second
    }

    constructor(tracker: Tracker, key: String) : this(3) {
        first = key
        second = tracker
    }

    constructor(registry: RequestRegistry, key: String) : this(8) {
        first = key
        second = registry
    }

    constructor(reader: SettingsReader, name: String) : this(4) {
        first = name
        second = reader
    }

    constructor(holder: InstanceHolder, scheduler: Scheduler) : this(6) {
        first = holder
        second = scheduler
    }

    constructor(handler: IntentHandler, intent: Intent) : this(7) {
        first = handler
        second = intent
    }

    /**
     * Kind 3: takes copy() of the tracker held in second, puts value under the key in first, and
     * returns that copy.
     */
    override fun withSetting(value: SettingValue): Tracker {
        val copy = (second as Tracker).copy()
        copy.put(first as String, value)
        return copy
    }

    fun getCachedValue(): String? {
        if (TextUtils.isEmpty(first as String?)) {
            ensureValue()
        }

        return first as String?
    }

    /**
     * A null or empty first is replaced by second read as a String?; a non-empty first is kept.
     */
    fun ensureValue() {
        if (TextUtils.isEmpty(first as String?)) {
            first = second as String?
        }
    }

    /**
     * Kind 7: passes the stored intent to the stored handler; the task argument is not consulted.
     */
    override fun onComplete(task: com.google.android.gms.tasks.c_2<Any?>) {
        (first as IntentHandler).handle(second as Intent)
    }

    /**
     * Kind 8: under the registry's lock, removes the key in first from pending and hands the same
     * task back.
     */
    override fun then(task: com.google.android.gms.tasks.c_2<Any?>): Any? {
        with(second as RequestRegistry) {
            synchronized(this) {
                pending.remove(first as String)
                return task
            }
        }
    }

    companion object {
        private var instance: MultiTask? = null

        /**
         * Creates the kind 1 instance on the first call and returns that same one afterwards.
         */
        fun getInstance(): MultiTask {
            if (null == instance) {
                instance = MultiTask(1)
            }

            return instance!!
        }
    }

    override fun get(): Any? {
        when (kind) {
            4 -> {
                val b: SettingsReader = (second as SettingsReader)
                val key = first as String
                val con = b.context.contentResolver
                val generation: Any?
                var value: String? = null

                // All cache bookkeeping runs under the SettingsCache class lock. The first call
                // creates the map, records a fresh version object and registers an observer on the
                // settings URI. Later calls clear every typed cache and replace the version when
                // the invalidated flag was set.
                synchronized(SettingsCache::class.java) {
                    if (null == SettingsCache.values) {
                        SettingsCache.invalidated.set(false)
                        SettingsCache.values = HashMap()
                        SettingsCache.version = Any()
                        con.registerContentObserver(SettingsCache.contentUri, true, SettingsObserver())
                    } else if (SettingsCache.invalidated.getAndSet(false)) {
                        SettingsCache.values.clear()
                        SettingsCache.booleanValues.clear()
                        SettingsCache.intValues.clear()
                        SettingsCache.longValues.clear()
                        SettingsCache.floatValues.clear()
                        SettingsCache.version = Any()
                    }

                    // The version captured here is passed to putValue after the unlocked query,
                    // tying the stored result to the cache generation it was read under.
                    generation = SettingsCache.version
                    // A cached key returns at once, even one cached as null, so a missing setting
                    // is queried only once per generation.
                    val isOne = SettingsCache.values.containsKey(key)
                    if (isOne) {
                        val it = SettingsCache.values.get(key)

                        if (null != it) {
                            value = it
                        }

                        return value
                    }

                    SettingsCache.preloadPrefixes.size
                }

                // Queries outside the lock with the key as the only selection argument. use closes
                // the cursor, and a null cursor leaves value null.
                con.query(
                    SettingsCache.contentUri,
                    null, null, arrayOf(key), null
                ).use { c ->
                    if (null != c) {
                        // An empty result caches null so the next call hits the cache; otherwise
                        // column 1 holds the value.
                        if (!c.moveToFirst()) {
                            SettingsCache.putValue(generation, key, null)
                        } else {
                            var retVal = c.getString(1)
                            if (retVal != null && retVal.equals(null)) {
                                retVal = null
                            }

                            SettingsCache.putValue(generation, key, retVal)

                            if (null != retVal) {
                                value = retVal
                            }
                        }
                    }
                }

                return value
            }

            else -> {}
        }

        // For kinds other than 4: first is read as a ContextProvider, and second as a Provider
        // whose get() result is a PackService.
        val context = (first as ContextProvider).context()

        return com.google.android.play.core.assetpacks.c_2(context,
            (second as Provider).get() as PackService)
    }
}
