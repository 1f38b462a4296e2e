/*
 * A single generic class carries two values, first and second, and an integer tag; each
 * constructor fixes the tag and decides what those two values hold. Every interface method casts
 * first and second to the types one particular constructor stored, so a method only works on a
 * holder built by the matching constructor; any other holder fails with a ClassCastException or
 * NullPointerException. The methods that branch on tag (buildRequest, onSignals, onFailure, then,
 * toString) choose their reading of the fields from it. The session methods go through
 * selectDelegate, which reads a config flag on every call. The companion object adds a factory for
 * the tag-17 form and the integer resolver that runAll relies on.
 */
package app.holder

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.os.RemoteException
import android.text.TextUtils
import android.util.Log
import android.util.Pair
import android.view.View
import android.webkit.WebView

import signals.MarkerPanel
import signals.SignalResult

import records.Record
import records.Registry
import records.ResultHelper
import records.Tagged

import com.google.android.gms.internal.ads.a0_2
import com.google.android.gms.internal.ads.ab
import com.google.android.gms.internal.ads.b0_2
import com.google.android.gms.internal.ads.bb
import com.google.android.gms.internal.ads.de
import com.google.android.gms.internal.ads.dm
import com.google.android.gms.internal.ads.hd
import com.google.android.gms.internal.ads.kc
import com.google.android.gms.internal.ads.kg
import com.google.android.gms.internal.ads.le
import com.google.android.gms.internal.ads.n9_2
import com.google.android.gms.internal.ads.nc
import com.google.android.gms.internal.ads.pd
import com.google.android.gms.internal.ads.ph
import com.google.android.gms.internal.ads.rh
import com.google.android.gms.internal.ads.sh
import com.google.android.gms.internal.ads.td
import com.google.android.gms.internal.ads.w9_2
import com.google.firebase.messaging.FirebaseMessaging

import logging.Log2

import actions.ActionPad

import core.AdSession
import core.Binding
import core.BitBuffer
import core.BitSource
import core.Bridge
import core.Builder
import core.Cache
import core.Callback
import core.Callback2
import core.Chain
import core.Config
import core.Dispatcher
import core.Empty
import core.Handler
import core.Keys
import core.Logger
import core.Notifier
import core.Processor
import core.Reporter
import core.Request
import core.RequestSource
import core.Response
import core.Signal
import core.Slot
import core.Store
import core.TokenIterator
import core.Tokenizer
import core.Transform
import core.Transport

import messaging.FcmEventProcessor
import messaging.HintHelper

import settings.AdsSettings

import manager.AdManager

import runtime.GameController
import runtime.IntValue
import runtime.ModePanel
import runtime.Wrapper

import base.App

import work.Destination
import work.Snapshot

import model.Values

import ads.mediation.MultiTask

import supply.Supplier

import listeners.Listener
import listeners.Registration

import transform.Token
import transform.Transformer

import session.AdSessionHandle

import service.ContextService
import service.ServiceConfig

import org.json.JSONException
import org.json.JSONObject

import java.io.File
import java.math.BigInteger
import java.util.Collections
import java.util.HashMap
import java.util.TreeMap

/**
 * Multi-purpose holder; [tag] selects which of the implemented callbacks is active
 * and how [first] and [second] are interpreted.
 */
class TaggedHolder<T> : Supplier, Processor, com.google.android.gms.tasks.a_2, Listener, RequestSource, Transformer, kc, Handler, AdSession, de, Bridge, Notifier, Tagged {
    /**
     * Set once by a constructor and never changed afterwards; it is the only record of which
     * layout first and second follow.
     */
    @JvmField
    val tag: Int
    /**
     * The cast to T is unchecked, so a wrong type only shows up later, when a method casts first
     * to a concrete type.
     */
    @JvmField
    var first: T? = null
    /**
     * For tag 18 this is a 4-byte scratch buffer that is refilled for each table entry; for tag 19
     * it is the cache directory, created lazily.
     */
    @JvmField
    var second: Any? = null

    /**
     * Tag 18 layout, used by parseTable. The 4-byte BitBuffer holds exactly one table entry, and
     * each loop iteration overwrites it.
     */
    constructor(table: dm?) {
        tag = 18
        first = table as T
        second = BitBuffer(ByteArray(4), 4, 0)
    }

    /**
     * Tags 13 and 20 leave both fields null. Tag 21 creates the two TreeMaps that runAll reads.
     * Any other tag starts first at BigInteger.ONE and second at "0", so tag 0 built here prints
     * "0" from toString.
     */
    constructor(tag: Int) {
        this.tag = tag
        when (tag) {
            13, 20 -> {}
            21 -> {
                second = TreeMap<Any?, Any?>()
                first = TreeMap<Any?, Any?>() as T
            }
            else -> {
                first = BigInteger.ONE as T
                second = "0"
            }
        }
    }

    /**
     * The delegate is chosen on each call, so calls made before and after a flag change can reach
     * different sessions.
     */
    override fun finishSession(handle: AdSessionHandle?) {
        selectDelegate().finishSession(handle)
    }

    /**
     * Needs the tag-8 layout, with the name in second and the Bundle in first; "am" is passed
     * ahead of them. A null target throws before any call is made.
     */
    @Throws(RemoteException::class)
    override fun sendAdEvent(target: pd?) {
        target!!.x1("am", second as String?, first as Bundle?)
    }

    /**
     * Tag 17 layout, built by forCache. iterate later casts first back to td.
     */
    constructor(converter: td?, bs: ByteArray?) {
        tag = 17
        first = converter as T
        second = Empty.instance
    }

    /**
     * Tag 8 layout, read by sendAdEvent.
     */
    constructor(name: String?, bundle: Bundle?) {
        tag = 8
        first = bundle as T
        second = name
    }

    /**
     * Tag 0 layout: toString returns the key kept in second.
     */
    constructor(key: String?, defaultValue: Any) {
        tag = 0
        first = defaultValue as T
        second = key
    }

    /**
     * Tag 11 layout, read by onValidated.
     */
    constructor(validator: le?, params: Map<*, *>?) {
        tag = 11
        first = params as T
        second = validator
    }

    /**
     * Tag 16 layout, read by onResult.
     */
    constructor(failure: rh?, throwable: Throwable?) {
        tag = 16
        first = throwable as T
        second = failure
    }

    /**
     * Tag 5 layout, read by removeListener.
     */
    constructor(manager: AdManager?, registration: Registration?) {
        tag = 5
        first = manager as T
        second = registration
    }

    /**
     * Tag 7 layout, shared by apply and reportError.
     */
    constructor(holder: w9_2?, connector: n9_2?) {
        tag = 7
        first = holder as T
        second = connector
    }

    /**
     * Tag 23 layout, read by latestRecords.
     */
    constructor(registry: Registry?, names: List<*>?) {
        tag = 23
        first = names as T
        second = registry
    }

    /**
     * Tag 6 wraps the Transport's own request together with the stored application context. Every
     * other tag is read as the tag-10 layout: the Builder's context, scheduler and executor wrap
     * the request built by the inner RequestSource.
     */
    override fun buildRequest(): a0_2 {
        return when (tag) {
            6 -> b0_2(second as Context?, (first as Transport).buildRequest())
            else -> {
                val builder = second as Builder
                val source = first as RequestSource
                hd(builder.context, source.buildRequest(), builder.scheduler, builder.executor, builder, kg(builder))
            }
        }
    }

    /**
     * Tag 15 layout. Primary goes in second and fallback in first, because selectDelegate returns
     * second when the flag is true.
     */
    constructor(primary: AdSession?, fallback: AdSession?) {
        tag = 15
        first = fallback as T
        second = primary
    }

    /**
     * Returns without changes unless the first byte is 0 and the second byte has its top bit set.
     * After skipping 6 bytes, the rest is read as 4-byte entries: a 16-bit number, 3 skipped bits,
     * and either 13 skipped bits (when the number is 0) or a 13-bit id.
     */
    override fun parseTable(source: BitSource) {
        if (source.readUnsignedByte() != 0) {
            return
        }
        if ((source.readUnsignedByte() and 0x80) == 0) {
            return
        }
        source.skipBytes(6)
        // Integer division drops a partial entry; for example, 22 bytes left gives 5 entries and
        // the last 2 bytes are never read.
        val count: Int = source.bytesLeft() / 4
        for (i in 0 until count) {
            source.readBytes(second as BitBuffer, 4)
            val entryNumber: Int = (second as BitBuffer).readBits(16)
            (second as BitBuffer).skipBits(3)
            if (entryNumber == 0) {
                (second as BitBuffer).skipBits(13)
            } else {
                val entryId: Int = (second as BitBuffer).readBits(13)
                // An id that is already present is left alone, so first.k grows only for new ids.
                // After the loop, any entry under key 0 is removed.
                if ((first as dm).e.get(entryId) == null) {
                    (first as dm).e.put(entryId, Slot(Binding(first as dm, entryId)))
                    (first as dm).k++
                }
            }
        }
        (first as dm).e.remove(0)
    }

    override fun registerView(handle: AdSessionHandle?, view: View?) {
        selectDelegate().registerView(handle, view)
    }

    override fun unregisterView(handle: AdSessionHandle?, view: View?) {
        selectDelegate().unregisterView(handle, view)
    }

    /**
     * Tag 7 only: stores the token in the holder's f and then calls p on the connector. A
     * RemoteException is logged at level 6, and the Signal wrapping the connector is returned
     * either way.
     */
    override fun apply(o: Any?): Any? {
        val token = o as Token?
        try {
            (first as w9_2).f = token
            (second as n9_2).p()
        } catch (e: RemoteException) {
            Log2.log(6)
        }
        return Signal(second as n9_2?)
    }

    override fun isEnabled(context: Context?): Boolean {
        return selectDelegate().isEnabled(context)
    }

    /**
     * The customData and contentType passed in are replaced by "" and "javascript" before
     * delegating; the other create methods below do the same.
     */
    override fun createAdSession(sessionName: String?, webView: WebView?, customData: String?, contentType: String?, sourceId: String?, sourceVersion: String?, mediaType: bb?, impressionType: ab?, extras: String?): AdSessionHandle? {
        return selectDelegate().createAdSession(sessionName, webView, "", "javascript", sourceId, sourceVersion, mediaType, impressionType, extras)
    }

    override fun trackView(handle: AdSessionHandle?) {
        selectDelegate().trackView(handle)
    }

    /**
     * Same override of customData and contentType as createAdSession, with no sourceVersion.
     */
    override fun createNativeSession(sessionName: String?, webView: WebView?, customData: String?, contentType: String?, sourceId: String?, mediaType: bb?, impressionType: ab?, extras: String?): AdSessionHandle? {
        return selectDelegate().createNativeSession(sessionName, webView, "", "javascript", sourceId, mediaType, impressionType, extras)
    }

    override fun getVersion(context: Context?): String? {
        return selectDelegate().getVersion(context)
    }

    /**
     * Same override as createAdSession, without media or impression types.
     */
    override fun createHtmlSession(sessionName: String?, webView: WebView?, customData: String?, contentType: String?, sourceId: String?, sourceVersion: String?): AdSessionHandle? {
        return selectDelegate().createHtmlSession(sessionName, webView, "", "javascript", sourceId, sourceVersion)
    }

    /**
     * Same override, with only the name, WebView and sourceId forwarded as given.
     */
    override fun createVideoSession(sessionName: String?, webView: WebView?, customData: String?, contentType: String?, sourceId: String?): AdSessionHandle? {
        return selectDelegate().createVideoSession(sessionName, webView, "", "javascript", sourceId)
    }

    /**
     * Tag 7 only. The canonical-name lookup is computed and discarded, then three connector calls
     * run in order. A RemoteException from any call skips the ones after it and is logged at level
     * 6.
     */
    override fun reportError(error: com.google.android.gms.ads.a_2?) {
        try {
            (first as w9_2).a.javaClass.canonicalName
            Log2.log(3)
            (second as n9_2).s3(error!!.a())
            (second as n9_2).t4(error.a, error.b)
            (second as n9_2).p0(error.a)
        } catch (e: RemoteException) {
            Log2.log(6)
        }
    }

    /**
     * Wraps the message as an error with code 0 and "undefined" as its third field.
     */
    override fun reportMessage(s: String?) {
        reportError(com.google.android.gms.ads.a_2(0, s, "undefined"))
    }

    /**
     * Tag 3 turns a signal result into a publisher callback plus an "sgs" or "sgf" event. Every
     * other tag is read as the tag-12 layout and forwards the name and callback to the dispatcher
     * it is given.
     */
    override fun onSignals(o: Any?) {
        when (tag) {
            3 -> {
                val result = o as SignalResult?
                val config = Config.instance
                // With the feature flag off, the publisher gets an error and the result is never
                // examined.
                if (!config.flags.get(Keys.queryInfoEnabled)) {
                    try {
                        (second as nc).g("QueryInfo generation has been disabled.")
                    } catch (e: RemoteException) {
                        Log2.log(6)
                    }
                } else {
                    try {
                        // A null result still counts as success: the publisher gets three nulls
                        // and the event records rid as "-1".
                        if (result == null) {
                            (second as nc).t2(null, null, null)
                            MarkerPanel.logEvent(first as MarkerPanel?, "sgs", "rid", "-1")
                        } else {
                            val request: JSONObject
                            try {
                                // Malformed request JSON reports an error, logs "request_invalid"
                                // and returns before any request id is read.
                                request = JSONObject(result.requestJson)
                            } catch (e: JSONException) {
                                Log2.log(5)
                                (second as nc).g("Internal error for request JSON: $e")
                                MarkerPanel.logEvent(first as MarkerPanel?, "sgf", "sgf_reason", "request_invalid")
                                return
                            }
                            // optString falls back to "", so a missing request_id takes the same
                            // "rid_missing" path as an empty one.
                            val requestId = request.optString("request_id", "")
                            if (TextUtils.isEmpty(requestId)) {
                                Log2.log(5)
                                (second as nc).g("Internal error: request ID is empty in request JSON.")
                                MarkerPanel.logEvent(first as MarkerPanel?, "sgf", "sgf_reason", "rid_missing")
                            } else {
                                // The cache is written and pruned under its own lock, which keeps
                                // the insert and the prune atomic toward other writers. Each entry
                                // is keyed by request id and holds the current clock time and the
                                // raw JSON.
                                if (config.flags.get(Keys.queryInfoCacheEnabled)) {
                                    val cache = (first as MarkerPanel).requestCache
                                    val requestJson = result.requestJson
                                    synchronized(cache) {
                                        cache.requests.put(requestId, Pair(App.instance.clock.currentTime(), requestJson))
                                        cache.prune()
                                    }
                                }
                                (second as nc).t2(result.token, result.requestJson, result.extras)
                                MarkerPanel.logEvent(first as MarkerPanel?, "sgs", "rid", requestId)
                            }
                        }
                    } catch (e: RemoteException) {
                        Log2.log(6)
                    }
                }
            }
            else -> {
                // Tag 12 layout: second is the name and first the callback.
                val dispatcher = o as Dispatcher
                val name = second as String?
                val callback = first as Callback2?
                dispatcher.dispatch(name, callback)
            }
        }
    }

    /**
     * Tag 16 layout: the failure's a and b fields and the stored throwable are passed together to
     * the reporter it is given.
     */
    override fun onResult(o: Any?) {
        val failure: rh = second as rh
        val throwable: Throwable? = first as Throwable?
        val reporter = o as Reporter
        reporter.report(failure.a as sh?, failure.b, throwable)
    }

    /**
     * Tag 5 layout: removes the stored registration from the manager's listener collection.
     */
    override fun removeListener(task: com.google.android.gms.tasks.c_2?) {
        (first as AdManager).listeners.remove(second as Registration?)
    }

    /**
     * Tag 11 layout: sends a "validatorHtmlLoaded" message whose id comes from params. If params
     * has no "id", the message carries a null id.
     */
    override fun onValidated(loaded: Boolean) {
        val validator: le = second as le
        val params: Map<String, Any?> = first as Map<String, Any?>
        val hashMap = HashMap<String, String?>()
        hashMap["messageType"] = "validatorHtmlLoaded"
        hashMap["id"] = params["id"] as String?
        validator.b.d("sendMessageToNativeJs", hashMap)
    }

    /**
     * Tag 2 layout: each call asks both suppliers again, so every ContextService is built from
     * fresh values.
     */
    override fun get(): ContextService {
        val context = (second as Supplier).get() as Context?
        val config = (first as Supplier).get()
        return ContextService(context, config as ServiceConfig?)
    }

    /**
     * Tag 3 reports the error under the "SignalGeneratorImpl.generateSignals" label, logs "sgf"
     * with the message (which may be null), then tells the publisher. Every other tag ignores the
     * failure.
     */
    override fun onFailure(e: Throwable) {
        when (tag) {
            3 -> {
                val message: String? = e.message
                val environment = App.instance.environment
                Logger.of(environment.appContext, environment.appInfo)
                    .report(e, "SignalGeneratorImpl.generateSignals")
                MarkerPanel.logEvent(first as MarkerPanel?, "sgf", "sgf_reason", message)
                try {
                    val publisher: nc = second as nc
                    publisher.g("Internal error. $message")
                } catch (remoteException: RemoteException) {
                    Log2.log(6)
                }
            }
            else -> {}
        }
    }

    /**
     * Tag 4 may substitute a follow-up task for the given one. Every other tag uses the tag-24
     * layout to share one pending request per key.
     */
    override fun then(task: com.google.android.gms.tasks.c_2?): Any? {
        return when (tag) {
            4 -> {
                val rpc = second as com.google.android.gms.cloudmessaging.b_2
                val bundle = first as Bundle?
                var result = task
                // The task is replaced only when task.q() is true and task.m() is a Bundle
                // containing "google.messenger". The follow-up call uses the stored bundle, and
                // its continuation runs inline on the calling thread.
                if (task!!.q()) {
                    val response = task.m() as Bundle?
                    if (response != null && response.containsKey("google.messenger")) {
                        result = rpc.b(bundle).s({ it.run() }, AdsSettings.instance)
                    }
                }
                result
            }
            else -> {
                val messaging = first as FirebaseMessaging
                val key = second as String?
                val processor: FcmEventProcessor = messaging.f
                var pending: com.google.android.gms.tasks.c_2? = null
                // Lookup and insert happen under the processor's lock, so concurrent calls with
                // the same key receive the same pending task instead of starting a second request.
                synchronized(processor) {
                    pending = processor.requests[key]
                    if (pending != null) {
                        if (Log.isLoggable("FirebaseMessaging", 3)) {
                            val s = key.toString()
                            if (s.isNotEmpty()) {
                                "Joining ongoing request for: " + s
                            }
                        }
                    } else {
                        if (Log.isLoggable("FirebaseMessaging", 3)) {
                            val s = key.toString()
                            if (s.isNotEmpty()) {
                                "Making new request for: " + s
                            }
                        }
                        val rpc = messaging.e
                        // task.m() becomes the first request argument, with "*" and an empty
                        // Bundle. The MultiTask continuation runs on the processor's executor.
                        pending = rpc.unwrap(rpc.request(task!!.m() as String?, HintHelper.idFor(rpc.source), "*", Bundle()))
                            .k(processor.executor, MultiTask(processor, key))
                        processor.requests.put(key, pending)
                    }
                }
                pending
            }
        }
    }

    /**
     * Only tag 0 returns the stored key; every other tag uses the default Object string.
     */
    override fun toString(): String {
        return when (tag) {
            0 -> second as String
            else -> super.toString()
        }
    }

    /**
     * Tag 14 layout: submits a Snapshot of the store to the chain. The Destination listener, which
     * carries the operation, runs with the chain itself as its executor.
     */
    fun runInTransaction(operation: ph<SQLiteDatabase, Void>?) {
        val chain = first as Chain
        val store = second as Store?
        val pipeline = chain.submit(Snapshot(store))
        val transform = Transform(operation, 0)
        val executor = first as Chain
        pipeline.addListener(Destination(pipeline, transform), executor)
    }

    /**
     * The flag is read on every call: true selects second and false selects first. For a tag-15
     * holder, true means the primary session.
     */
    fun selectDelegate(): AdSession {
        val option = Keys.alternateSessionEnabled
        return (if (Config.instance.flags.get(option) as Boolean) second else first) as AdSession
    }

    /**
     * Tag 21 layout. Entries in second run in ascending key order, each with state.b cloned
     * beforehand. A result of 2 or -1 restores the clone; for example, results 0 then 2 keep the
     * first entry's changes and undo the second's. Entries in first then run with no rollback, all
     * sharing one Wrapper.
     */
    fun runAll(pad: ActionPad?, state: com.google.android.gms.internal.measurement.b_2) {
        val wrapper = Wrapper(state)
        for (key in (second as TreeMap<Int, Any?>).keys) {
            val saved = state.b.clone()
            val result = resolveInt(pad, (second as TreeMap<Int, Any?>)[key] as ModePanel, wrapper)
            if (result != 2 && result != -1) {
                continue
            }
            // Roll back the state when the entry failed or produced no usable value.
            state.b = saved
        }
        for (key in (first as TreeMap<Int, Any?>).keys) {
            resolveInt(pad, (first as TreeMap<Int, Any?>)[key] as ModePanel, wrapper)
        }
    }

    /**
     * A null sequence throws here instead of later during iteration.
     */
    fun tokenize(sequence: CharSequence?): Iterable<String> {
        return Tokenizer(this, sequence!!)
    }

    /**
     * The tag-17 converter is passed on, and the sequence is passed through unchecked.
     */
    fun iterate(sequence: CharSequence?): Iterator<String> {
        val converter = first as td?
        return TokenIterator(converter, this, sequence)
    }

    /**
     * Tag 19 layout: second starts null so that zza creates the directory on first use.
     */
    constructor(context: Context?) {
        tag = 19
        first = context as T
        second = null
    }

    /**
     * The first call builds "volley" under the context's cache directory and stores it; later
     * calls return that same File.
     */
    override fun zza(): File {
        if ((second as File?) == null) {
            second = File((first as Context).cacheDir, "volley")
        }
        return second as File
    }

    /**
     * Tag 6 layout: stores the application context rather than the given one, alongside a
     * Transport whose options are null.
     */
    constructor(context: Context, name: String?) {
        tag = 6
        val transport = Transport()
        transport.options = null
        second = context.applicationContext
        first = transport as T
    }

    /**
     * Keeps, for each listed name, the record with the highest version. With versions 3 and 5 it
     * keeps 5. With equal versions the first one seen stays, because the comparison is strict. A
     * missing entry counts as -1, so version 0 is accepted, and names with no records are absent
     * from the map.
     */
    override fun latestRecords(): Any? {
        val registry = second as Registry
        val names = first as List<*>
        val map = HashMap<String?, Record>()
        for (record in registry.records.values) {
            val name = record.source.name
            if (names.contains(name)) {
                val current = map[name]
                if ((current?.version ?: -1) < record.version) {
                    map[name] = record
                }
            }
        }
        return map
    }

    /**
     * Tag 3 layout, used by onSignals and onFailure.
     */
    constructor(panel: MarkerPanel?, publisher: nc?) {
        tag = 3
        first = panel as T
        second = publisher
    }

    /**
     * Tag 4 layout, used by then.
     */
    constructor(rpc: com.google.android.gms.cloudmessaging.b_2?, bundle: Bundle?) {
        tag = 4
        first = bundle as T
        second = rpc
    }

    /**
     * Tag 24 layout, used by the default branch of then.
     */
    constructor(messaging: FirebaseMessaging?, key: String?) {
        tag = 24
        first = messaging as T
        second = key
    }

    /**
     * Tag 10 layout, read by buildRequest's default branch.
     */
    constructor(builder: Builder?, source: RequestSource?) {
        tag = 10
        first = source as T
        second = builder
    }

    /**
     * Tag 14 layout, read by runInTransaction.
     */
    constructor(store: Store?, chain: Chain?) {
        tag = 14
        first = chain as T
        second = store
    }

    /**
     * Tag 12 layout, read by onSignals' default branch.
     */
    constructor(name: String?, callback: Callback2?) {
        tag = 12
        first = callback as T
        second = name
    }

    /**
     * Tag 22 layout: second stays null.
     */
    constructor(values: Values?) {
        tag = 22
        first = values as T
    }

    /**
     * Tag 1 layout: a plain pair with no method that branches on it.
     */
    constructor(value: Any?, extra: Any?) {
        tag = 1
        first = value as T
        second = extra
    }

    /**
     * Tag 2 layout: the config supplier goes in first and the context supplier in second, the
     * reverse of the parameter order.
     */
    constructor(contextSupplier: Supplier?, configSupplier: Supplier?) {
        tag = 2
        first = configSupplier as T
        second = contextSupplier
    }

    /**
     * Does nothing for any tag.
     */
    override fun process(request: Request?, response: Response?, callback: Callback?) {}

    companion object {
        /**
         * Builds the tag-17 holder around a td wrapping the cache; no byte array is passed.
         */
        @JvmStatic
        fun forCache(cache: Cache?): TaggedHolder<Any?> {
            return TaggedHolder<Any?>(td(cache), null as ByteArray?)
        }

        /**
         * Evaluates the panel with a one-element argument list. Only an IntValue result becomes a
         * number; anything else returns -1, which runAll treats as a reason to roll back.
         */
        @JvmStatic
        fun resolveInt(pad: ActionPad?, panel: ModePanel, value: GameController?): Int {
            val result: GameController = panel.evaluate(pad, Collections.singletonList(value))
            if (result is IntValue) {
                return ResultHelper.toInt(result.numberValue())
            }
            return -1
        }
    }
}
