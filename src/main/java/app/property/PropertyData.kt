/*
 * Keeps the player's currency, item counts, heart timer, ad-stop window and per-network ad
 * counters in memory, backed by a single row of an encrypted SQLCipher table. The constructor
 * opens the database, makes sure exactly one row exists, and loads every column into fields; from
 * then on the fields are the source of truth. Most mutating methods change fields under the
 * instance lock and then call saveData, which copies all columns and queues an update on a
 * single-thread dispatcher, so writes leave the caller's thread but still run in order. Hearts
 * refill lazily: getHeartStatus credits elapsed 30-minute intervals whenever it is read.
 */
package app.property

import ads.mediation.Reporter
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import app.database.SqlCipherHelper
import app.database.SqlCipherNativeLog
import app.gamelevel.BaseGameLevel
import app.log.LogLevel
import app.migration.MigrationSet
import app.sudoku.GameKind
import app.util.DateFormatter
import com.talderix.MyException
import com.talderix.MyFatalException
import com.talderix.easysudokupro.core.AnalyticsEvent
import com.talderix.easysudokupro.core.App
import com.talderix.easysudokupro.core.Native
import com.talderix.firebase.AppLogger
import java.io.File
import java.util.Locale
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import net.sqlcipher.database.SQLiteDatabase

/**
 * Implements Reporter so ad code can count views and failures through logInfo and logError.
 */
class PropertyData(): Reporter{

    companion object {
        private const val TAG = "PropertyData"

        /**
         * A single shared instance that getHeartStatus overwrites and returns, so every caller
         * holds the same object and sees its values change on the next call.
         */
        val heartStatus = HeartStatus()
    }

    /**
     * An immutable copy of the counters, with adTier flattened to its level, for reading outside
     * the lock.
     */
    class Snapshot(
        val removeAds: Boolean,
        val adTier: Int,
        val jewels: Int,
        val stars: Int,

        val autoPencilmarkCount: Int,
        val checkCount: Int,
        val markerCount: Int,
        val hintCount: Int,

        val otherAdFailures: Int,
        val otherAdViews: Int,
        val maioAdFailures: Int,
        val maioAdViews: Int,
        val admobAdFailures: Int,
        val admobAdViews: Int,
        val unityAdFailures: Int,
        val unityAdViews: Int,
    )


    /**
     * A dispatcher backed by one thread, so queued database updates run one at a time in
     * submission order.
     */
    val scope = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    /**
     * A reused buffer that saveData clears and refills on each call.
     */
    val values: ContentValues = ContentValues()
    val database: SQLiteDatabase
    /**
     * The _id of the only row, kept as a string because it is used as the selection argument of
     * every update.
     */
    val rowId :String
    var tutorialDone = false
    var adsReady = false
    var removeAds = false
    var adTier =IabTier.ZERO

    var heartRefillTime = 0L
    var hearts = 0
    var jewels = 0
    var stars = 0

    var autoPencilmarkCount: Int = 0
    var checkCount: Int = 0
    var markerCount: Int = 0
    var hintCount: Int = 0

    var pendingTime: Long = 0


    /**
     * Set once by the first cleared game of this run (GameEngine); kept in memory only.
     */
    var firstClearFlag = 0
    var firstClearTime = 0L

    var adsStopped: Boolean = false
    var adsStopUntil: Long = 0
    var adsStopStart: Long = 0

    var otherAdFailures:Int = 0
    var otherAdViews:Int = 0
    var maioAdFailures:Int = 0
    var maioAdViews:Int = 0
    var admobAdFailures:Int = 0
    var admobAdViews:Int = 0
    var unityAdFailures:Int = 0
    var unityAdViews:Int = 0

    /**
     * Runs openDatabase first, so the table is known to hold exactly one row before it is read.
     */
    init {
        val startTime = System.nanoTime()
        AppLogger.log2(LogLevel.INFO, TAG, "constructor start")

        database = openDatabase()

        val id: String
        var cursor: Cursor? = null
        try {
            // The column order here fixes the cursor indexes below: index 0 is _id, index 1 is
            // PrDA, and so on up to index 22, which is PrDAH.
            val query = String.format(
                "SELECT %s FROM %s ",
                "_id , PrDA , PrDB , PrDC , PrDD , PrDE , PrDF , PrDG , PrDH , PrDI , PrDJ , PrDK , PrDL, PrDM, PrDN, PrDAA, PrDAB, PrDAC, PrDAD, PrDAE, PrDAF, PrDAG, PrDAH",
                "property_data_table"
            )
            cursor = database.rawQuery(query, null)
            cursor.moveToFirst()

            id = cursor.getInt(0).toString()
            removeAds = cursor.getInt(1) == 1
            val tierLevel = cursor.getInt(2)
            // A stored level that matches no tier, for example 7, falls back to ZERO.
            adTier = IabTier.values().find { it.level == tierLevel } ?: IabTier.ZERO
            heartRefillTime = cursor.getLong(3)
            hearts = cursor.getInt(4)
            jewels = cursor.getInt(5)
            stars = cursor.getInt(6)
            autoPencilmarkCount = cursor.getInt(7)
            checkCount = cursor.getInt(8)
            markerCount = cursor.getInt(9)
            hintCount = cursor.getInt(10)
            pendingTime = cursor.getLong(11)
            adsStopped = cursor.getInt(12) == 1
            adsStopUntil = cursor.getLong(13)
            adsStopStart = cursor.getLong(14)
            otherAdFailures = cursor.getInt(15)
            otherAdViews = cursor.getInt(16)
            maioAdFailures = cursor.getInt(17)
            maioAdViews = cursor.getInt(18)
            admobAdFailures = cursor.getInt(19)
            admobAdViews = cursor.getInt(20)
            unityAdFailures = cursor.getInt(21)
            unityAdViews = cursor.getInt(22)
        } finally {
            cursor?.close()
        }
        rowId = id

        AppLogger.log2(LogLevel.INFO, TAG, "constructor END:${(System.nanoTime() - startTime) / 1000000L}ms")
    }



    /**
     * Handed to SqlCipherHelper, which calls it when SQLCipher needs a native library; the library
     * is loaded through Native and each load is also sent as a fatal report.
     */
    class NativeLoadCallback(val context: Context): SqlCipherNativeLog{
        override fun onLibraryLoad(libName:String){
            Native.loadLibrary(context,libName)
            AppLogger.reportFatal(MyException("SQLCipher call Native.loadLibrary : $libName"))
        }
    }

    /**
     * Opens the encrypted database, using password bytes from Native.keyProvider for both the
     * helper and the writable handle, and then makes the row count exactly one. Table defaults
     * seed a new row: PrDE (jewels) starts at 200 and PrDG to PrDJ (item counts) at 10.
     */
    fun openDatabase(): SQLiteDatabase {
        val context = App.instance

        val keyByte = Native.keyProvider(context).key(context)

        val helper = SqlCipherHelper(
            context = context,
            databaseName = "propertyData.db",
            databaseVersion = 1,
            migrationSet = MigrationSet(),
            password = keyByte,
            sqlCipherNative =NativeLoadCallback(context),
            tableName ="property_data_table",
            createTableSql = "create table property_data_table (_id integer primary key autoincrement not null, PrDA integer default 0, PrDB integer default 0, PrDC integer default 0, PrDD integer default 5, PrDE integer default 200, PrDF integer default 0, PrDG integer default 10, PrDH integer default 10, PrDI integer default 10, PrDJ integer default 10, PrDK integer default 0, PrDL integer default 0, PrDM integer default 0, PrDN integer default 0, PrDAA integer default 0, PrDAB integer default 0, PrDAC integer default 0, PrDAD integer default 0, PrDAE integer default 0, PrDAF integer default 0, PrDAG integer default 0, PrDAH integer default 0)"
            )

        val writableDb = helper.getWritableDatabase(keyByte)

        var count = 0
        var cursor: Cursor? = null
        try {
            val query = String.format("SELECT COUNT(*) FROM %s", "property_data_table")
            cursor = writableDb.rawQuery(query, null)
            cursor.moveToFirst()
            count = cursor.getInt(0)
        } finally {
            cursor?.close()
        }
        // When the table is empty, one row is inserted. PrDD (hearts) is set to 5 explicitly, and
        // the other columns take their defaults from the create statement.
        if(count < 1){

            val values: ContentValues = ContentValues()
            values.put("PrDD", 5)

            writableDb.insert("property_data_table", null, values)
        }else if (count>1){
            val path = App.instance.getDatabasePath("propertyData.db").absolutePath
            val file = File(path)
            writableDb.close()
            val result = file.delete()
            if(result) {
                AppLogger.reportFatal(MyException(path))
                return openDatabase()
            }else{
                throw MyFatalException("Error:file cannot be deleted")
            }
        }

        return writableDb
    }

    /**
     * tutorialDone is neither loaded nor saved, so it starts false in every new instance.
     */
    @Synchronized
    fun isTutorialDone(): Boolean =tutorialDone

    @Synchronized
    fun getSnapshot(): Snapshot {

        return Snapshot(
            removeAds,adTier.level,jewels,stars,
            autoPencilmarkCount,checkCount,markerCount,hintCount,
            otherAdFailures,otherAdViews,
            maioAdFailures,maioAdViews,
            admobAdFailures,admobAdViews,
            unityAdFailures,unityAdViews
        )
    }

    /**
     * Example: the last refill was 65 minutes ago (3,900,000 ms). That gives 2 hearts, capped at
     * 5. heartRefillTime moves forward 3,600,000 ms, which leaves 5 minutes elapsed, so nextRefill
     * is 1,800,000 - 300,000 = 1,500,000 ms. The refill time still advances when hearts are
     * already capped at 5.
     */
    @Synchronized
    fun getHeartStatus(): HeartStatus {

        val now = System.currentTimeMillis()

        val dt = now - heartRefillTime
        val calculatedHearts = (dt / 1800000L).toInt() // 30min
        if(calculatedHearts>0) {

            hearts += calculatedHearts

            if (hearts > 5) hearts = 5

            heartRefillTime += calculatedHearts * 1800000L
            saveData()
        }

        var nextRefill = (1800000L - (now - heartRefillTime))
        if(nextRefill < 0) nextRefill = 0


        val r = heartStatus
        r.count = hearts

        // Rounds up to a whole second: 1,500,400 ms gives t1 = 1500.4, which becomes 1501 and then
        // 1,501,000, while 1,500,000 ms stays as it is.
        val t1 = nextRefill.toDouble()/1000
        val t2 = t1.toLong()
        r.nextRefillMillis = ((t1+ (if( t1-t2 == 0.0) 0 else 1)).toLong())*1000

        return r
    }

    @Synchronized
    override fun logInfo(adn: String) {
        // Both "unityads" and "unity" count toward the Unity counters, and any name not listed
        // goes to the other counters.
        when (adn) {
            "unityads" -> unityAdViews++
            "maio" -> maioAdViews++
            "admob" -> admobAdViews++
            "unity" -> unityAdViews++
            else -> otherAdViews++
        }
        saveData()
    }

    @Synchronized
    override fun logError(adn: String) {
        when (adn) {
            "unityads" -> unityAdFailures++
            "maio" -> maioAdFailures++
            "admob" -> admobAdFailures++
            "unity" -> unityAdFailures++
            else -> otherAdFailures++
        }
        saveData()
    }


    /**
     * Reads fields without taking the lock.
     */
    fun toDebugString():String {

        return "|jewel=$jewels|star=$stars" +
                "|a=$autoPencilmarkCount|c=$checkCount|m=$markerCount|t=$hintCount" +
                "|iab=$adTier" +
                "|adsR=$adsReady" +
                "|adO=$otherAdFailures/$otherAdViews" +
                "|adM=$maioAdFailures/$maioAdViews" +
                "|adG=$admobAdFailures/$admobAdViews" +
                "|adU=$unityAdFailures/$unityAdViews"
    }
    /**
     * Sends a GAME_UseItem analytics event with the kind, the item and their joined name, for
     * example GAME_MARKER.
     */
    fun logUseItem(gameKind: GameKind, item: ItemKind) {

        val params = LinkedHashMap<String, String>()
        params["GameKind"]= gameKind.name
        params["Item"]= item.name
        params["GameKindItem"]= "${gameKind.name}_${item.name}"

        AnalyticsEvent.GAME_UseItem.track(params)
    }

    /**
     * Sends USE_CURRENCY_ForItem with the quantity joined to the item name, for example MARKER_3,
     * and the same value prefixed by the currency.
     */
    fun logUseCurrency(currency: String, item: ItemKind, amount: Int) {

        val params = LinkedHashMap<String, String>()
        params["Currency"]= currency
        params["Item"]= item.name
        params["ItemQuantity"]= "${item.name}_${amount}"
        params["CurrencyItemQuantity"]= "${currency}_${item.name}_${amount}"

        AnalyticsEvent.USE_CURRENCY_ForItem.track(params)
    }

    /**
     * When hearts are full (5 or more), the refill clock restarts at the given time, so the first
     * refill comes 30 minutes after this use. Otherwise the running countdown is left as it is.
     */
    @Synchronized
    fun consumeHeart(currentTimeMillis: Long) {
        if (hearts >= 5) {
            if ( heartRefillTime < currentTimeMillis){
                heartRefillTime = currentTimeMillis
            }
        }
        --hearts
        saveData()
    }

    @Synchronized
    fun addJewels(isPurchase: Boolean, count: Int) {
        jewels += count
        if (isPurchase){
            val receivedPurchase = if (count > IapProduct.JEWEL_B_PACK.jewelAmount) IabTier.LARGE else IabTier.SMALL
            if (adTier.level < receivedPurchase.level)  adTier = receivedPurchase
        }
        saveData()
    }

    @Synchronized
    fun useAutoPencilmark(level: BaseGameLevel) : Boolean {
        var result = false

        // Tutorial uses cost nothing and are not saved. Only level.autoPencilCount rises.
        if(level.displayMode == GameKind.TUTORIAL) {
            result = true
            ++level.autoPencilCount

            logUseItem(GameKind.TUTORIAL, ItemKind.AUTO_PENCILMARK)
        }else{

            if (!tutorialDone){
                result = true
                tutorialDone=true
            }else{
                if (autoPencilmarkCount > 0) {
                    --autoPencilmarkCount
                    saveData()
                    result = true
                    ++level.autoPencilCount

                    logUseItem(GameKind.GAME, ItemKind.AUTO_PENCILMARK)
                }
            }

        }

        return result
    }

    @Synchronized
    fun useMarker(level: BaseGameLevel): Boolean {
        var result = false
        if(level.displayMode == GameKind.TUTORIAL) {
            result = true
            ++level.markerCount

            logUseItem(GameKind.TUTORIAL, ItemKind.MARKER)
        }else{
            if(markerCount > 0) {
                --markerCount
                saveData()
                result = true
                ++level.markerCount

                logUseItem(GameKind.GAME, ItemKind.MARKER)
            }
        }
        return result
    }

    @Synchronized
    fun purchaseAdStop(hours: Long, price: Int): Boolean{
        var result = false
        if (jewels >= price){
            jewels -= price

            val now = System.currentTimeMillis()

            adsStopped = true
            adsStopStart = now

            adsStopUntil = (if(adsStopUntil > now) adsStopUntil - now else 0L) + now
            // requested hours plus one extra minute
            adsStopUntil += hours*60*60*1000 + 60*1000

            saveData()

            val params = LinkedHashMap<String, String>()
            params["StopDurationHours"]= hours.toString()
            AnalyticsEvent.USE_CURRENCY_StopAdsTemporally.track(params)

            result =  true
        }

        return result
    }

    /**
     * Not synchronized itself; it is called from synchronized methods. It copies the shared buffer
     * into localValues so the queued update writes the state as it was at call time, even if the
     * buffer is refilled before the update runs.
     */
    fun saveData() {
        values.clear()
        values.put("PrDA", if (removeAds) 1 else 0)
        values.put("PrDB", adTier.level)
        values.put("PrDC", heartRefillTime)
        values.put("PrDD", hearts)
        values.put("PrDE", jewels)
        values.put("PrDF", stars)
        values.put("PrDG", autoPencilmarkCount)
        values.put("PrDH", checkCount)
        values.put("PrDI", markerCount)
        values.put("PrDJ", hintCount)
        values.put("PrDK", pendingTime)
        values.put("PrDL", if (adsStopped) 1 else 0)
        values.put("PrDM", adsStopUntil)
        values.put("PrDN", adsStopStart)
        values.put("PrDAA", otherAdFailures)
        values.put("PrDAB", otherAdViews)
        values.put("PrDAC", maioAdFailures)
        values.put("PrDAD", maioAdViews)
        values.put("PrDAE", admobAdFailures)
        values.put("PrDAF", admobAdViews)
        values.put("PrDAG", unityAdFailures)
        values.put("PrDAH", unityAdViews)

        val localValues = ContentValues(values)
        val localRowsId = rowId

        CoroutineScope(scope).launch {
            database.update("property_data_table", localValues, "_id = ?", arrayOf(localRowsId))
        }
    }

    @Synchronized
    fun verifyAdsStopTimeOnResume() {
        val now = System.currentTimeMillis()

        if (adsStopUntil - now > 0) {

            AppLogger.log2(LogLevel.INFO, TAG, "verifyAdsStopTimeOnResume Ads stop time remains.")

            val t = now - adsStopStart

            if (t < 0) {

                adsStopUntil += t
                saveData()

                val str = DateFormatter.formatDuration(Locale.US, t)
                AppLogger.log2(LogLevel.INFO, TAG, "Cheat? rewind ad stopping time $str")

                val params = LinkedHashMap<String, String>()
                params["CheatingRewindLength"] = str
                AnalyticsEvent.USE_CURRENCY_StopAdsTemporally.track(params)
            }
        }

    }

}
