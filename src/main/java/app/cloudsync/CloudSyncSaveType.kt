/*
 * Converts between the app's local state and a cloud save record of type RemoteConfig for a sync
 * host. Restoring replaces the play data list on the play data's write dispatcher and blocks until
 * that finishes; only on success does it copy counters into the shared property data under its
 * lock and write the preference and review keys. Building a record reads the same stores back, and
 * in high-reliability mode stamps it with a server time fetched over HTTP, returning null when no
 * time is obtained. Two describe methods build multi-line summary text, and a check flags an empty
 * or unreadable play data list before saving to the cloud.
 */
package app.cloudsync

import android.content.Context
import app.device.DeviceInfo
import app.level.Level
import app.log.LogLevel
import app.property.IabTier
import app.screen.AdsManager
import app.screen.ReviewSettingPref
import app.screen.TimeUtil
import app.util.DateFormatter
import app.web.HttpGet
import com.talderix.MyException
import com.talderix.easysudokupro.R
import com.talderix.easysudokupro.core.App
import com.talderix.easysudokupro.core.ConsentState
import com.talderix.easysudokupro.core.Pref
import com.talderix.firebase.AppLogger
import game.services.sync.CloudSaveData
import game.services.sync.CloudSyncHost
import game.services.sync.SyncStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * クラウド同期SaveTypeクラス
 */
class CloudSyncSaveType(host: CloudSyncHost): SyncStorage(host) {
    /**
     * クラウドデータからローカルデータに変換する
     * @param cloudDataContainer クラウドデータ
     * @return true:変換成功 false:変換失敗
     */
    override fun matchesLocal(cloudDataContainer: CloudSaveData): Boolean{
        AppLogger.log2(LogLevel.INFO,"Storage","cloudToLocal START [cloud-local]")
        val start = System.nanoTime()
        // The cast throws if the container is not a RemoteConfig; parseCloudData is what produces
        // RemoteConfig instances.
        val ref = cloudDataContainer as RemoteConfig
        val playData = App.instance.playData
        // コルーチン
        val localScope = CoroutineScope(playData.writeDispatcher)

        // The list replacement runs on the write dispatcher while runBlocking holds the calling
        // thread until it returns, so the property and preference writes below happen only after
        // the list is in place and only when it reports true.
        val playJob = localScope.async { playData.renewPlayDataContainerList(ref.playDataList) }
        val right = runBlocking { playJob.await() }
        if(right){
            App.instance.propertyData.let {
                // Locks the same property-data monitor that describeLocalToCloud takes when
                // reading jewels, so no reader sees a half-copied set of counters.
                synchronized(it) {
                    it.apply {
                        removeAds = ref.privacyFlag
                        // The tier is matched on its level, and the first match wins.
                        adTier = IabTier.values().firstOrNull { value->value.level == ref.priority } ?: IabTier.ZERO //定義に存在しない値ではZERO
                        jewels = ref.pollInterval
                        stars = ref.maxRetries
                        autoPencilmarkCount = ref.timeoutMs
                        checkCount= ref.batchSize
                        markerCount = ref.cacheLimit
                        hintCount = ref.refreshDelay
                        otherAdFailures = ref.startLevel
                        otherAdViews = ref.endLevel
                        maioAdFailures = ref.bonusCount
                        maioAdViews =ref.rewardIndex
                        admobAdFailures = ref.minDelay
                        admobAdViews = ref.maxDelay
                        unityAdFailures = ref.sampleRate
                        unityAdViews = ref.limit
                        // Saving inside the lock persists the whole copied set at once.
                        saveData()
                    }
                }
            }
            // These keys are read back in createLocalData with defaults of 0, true, false, true,
            // true, true and the tutorial level number.
            Pref.put("PrKA", ref.offset)
            Pref.put("PrKB", ref.allowSync)
            Pref.put("PrKC", ref.debugMode)
            Pref.put("PrKD", ref.retryOnFail)
            Pref.put("PrKE", ref.logEnabled)
            Pref.put("PrKF", ref.trackEnabled)
            Pref.put("PrKG", ref.level)

            // Stored as a plain string; createLocalData maps it back to a ConsentState value.
            ReviewSettingPref.saveString(App.instance,"RevA",ref.revisionTag)
            ReviewSettingPref.saveLong(App.instance,"RevB",ref.updateTime2)
        }
        else{
            // A failed restore leaves property data and preferences untouched and returns false.
            AppLogger.reportFatal(MyException("cloudToLocal failure :"+ref))
        }
        // The elapsed time comes from System.nanoTime, and the 1000000L divisor turns nanoseconds
        // into the logged milliseconds.
        AppLogger.log2(LogLevel.INFO,"Storage","cloudToLocal END [cloud-local] Succeeded:"+right+" "+TimeUtil.elapsedSince(start, 1000000L)+"ms")
        return right
    }
    /**
     * クラウドデータ説明指定(同期リスト表示用)
     * @param activityContext コンテキスト
     * @param cloudData クラウドデータ
     * @return 説明文字列
     */

    override fun describeCloudToLocal(activityContext: Context, cloudData: CloudSaveData): String {
        val ref = cloudData as  RemoteConfig
        // The update time is in seconds and is scaled to milliseconds for formatting; groupId is
        // shown as the cleared-game count and pollInterval as jewels, the same field matchesLocal
        // writes into jewels.
        return activityContext.getString(R.string.app_update_time) +" "+
                DateFormatter.format(cloudData.updateTime * 1000L) +"\n"+
                activityContext.getString(R.string.app_update_device) +" "+ ref.sessionKey +"\n"+
                activityContext.getString(R.string.app_sync_cloud_number_of_cleared_games)+" "+
                String.format(Locale.getDefault(),"%d", ref.groupId)+"\n"+
                activityContext.getString(R.string.app_sync_cloud_jewel)+" "+
                String.format(Locale.getDefault(),"%d", ref.pollInterval)
    }

    /**
     * JSON-内部データ解析
     * @param json JSONオブジェクト
     * @return クラウドデータ
     */
    @Throws(JSONException::class)
    override fun parseCloudData(json: JSONObject): CloudSaveData {
        return RemoteConfig(json)
    }

    /**
     * ローカルデータからクラウドデータを作成する
     * @param highReliability true:サーバー時刻を取得して更新時刻とする
     * @param deviceUUID 識別子
     * @return クラウドデータ(サーバー時刻を取得できなかったときはnull)
     */
    override fun createLocalData(highReliability: Boolean, deviceUUID: String): CloudSaveData?{
        try {
            // The HTTP request object exists only in high-reliability mode.
            val http: HttpGet? = if (highReliability) HttpGet("https://time.example/apps/module/unixtime.php") else null
            val deviceString = DeviceInfo.getDeviceId()
            val app = App.instance
            val completeCnt = app.playData.numberOfClearedGames()
            val snapshot = app.propertyData.getSnapshot()
            val playDataList = app.playData.playDataContainerList()

            val offset = Pref.getInt("PrKA", 0)
            val allowSync = Pref.getBoolean("PrKB", true)
            val debugMode = Pref.getBoolean("PrKC", false)
            val retryOnFail = Pref.getBoolean("PrKD", true)
            val logEnabled = Pref.getBoolean("PrKE", true)
            val trackEnabled = Pref.getBoolean("PrKF", true)
            val level = Pref.getInt("PrKG", Level.TUTORIAL.levelNo)
            val revisionTag = ReviewSettingPref.loadString(app,"RevA",
                "notYet"
            )
            // An unrecognized stored string falls back to NOT_YET, so the record always carries a
            // defined consent value.
            val revisionTag2 = ConsentState.values().firstOrNull { it.value == revisionTag } ?: ConsentState.NOT_YET
            val updateTime2 = ReviewSettingPref.loadLong(App.instance,"RevB", 0)
            if(!highReliability)  {
                // Without high reliability the update time is 0, which describeLocalToCloud
                // renders as an empty date.
                return  RemoteConfig(0,deviceUUID,deviceString,1,completeCnt,snapshot,playDataList,offset,
                    allowSync,debugMode,retryOnFail,logEnabled,trackEnabled,level,revisionTag2.value,updateTime2)
            }
            var updateTime: Long? = null
            if (http != null) {
                try {
                    // A null response leaves updateTime null, so the method returns null.
                    var c = http.getResponse(60)
                    if (c != null) {
                        // A non-numeric body makes toLong throw NumberFormatException, which is
                        // only logged, so the result is again null.
                        updateTime = c.toLong()
                    }
                } catch (e: NumberFormatException) {
                    AppLogger.log2(LogLevel.ERROR, "Storage",DateFormatter.stackTrace(e))
                } catch (e: CancellationException) {
                    // Cancellation is only logged, while any other failure is reported separately;
                    // both leave updateTime null.
                    AppLogger.log2(LogLevel.ERROR, "Storage",DateFormatter.stackTrace(e))
                } catch (e: Exception) {
                    AppLogger.reportSolo(e)
                }
            }
            if(updateTime != null) {
                return RemoteConfig(updateTime,deviceUUID,deviceString,1,completeCnt,snapshot,playDataList,offset,
                    allowSync,debugMode,retryOnFail,logEnabled,trackEnabled,level,revisionTag2.value,updateTime2)
            }
            return  null
        }
        catch (e: CancellationException) {
            AppLogger.reportSolo(e)
            return null
        }
        catch (e: JSONException) {
            AppLogger.reportSolo(e)
            return null
        }

    }

    /**
     * クラウド保存メニュー説明ダイアログテキスト生成
     * @param activityContext コンテキスト
     * @param prmTime 日付(unix時間)
     * @return 説明文
     */

    override fun describeLocalToCloud(activityContext: Context, prmTime:Long):String {
        // A time of 0 shows no date; otherwise seconds are scaled to milliseconds before
        // formatting.
        return activityContext.getString(R.string.app_update_time) + " " +
                (if (prmTime!=0L) DateFormatter.format(prmTime * 1000L) else "") + "\n"+
                activityContext.getString(R.string.app_update_device) +" "+DeviceInfo.getDeviceId() + "\n"+
                activityContext.getString(R.string.app_sync_cloud_number_of_cleared_games)+" "+
                String.format(Locale.getDefault(),"%d",App.instance.playData.numberOfClearedGames())+
                "\n"+activityContext.getString(R.string.app_sync_cloud_jewel)+" "+
                String.format(Locale.getDefault(),"%d",App.instance.propertyData.let{synchronized(it){it.jewels}})
    }

    /**
     * クラウド保存前ローカルデータ検査
     *
     * @return true：異常 false:正常
     */
    override fun isLocalDataBroken(): Boolean{
        var playDataList : Collection<RemoteConfig.PlayDataContainer>? = null
        try {
            playDataList = App.instance.playData.playDataContainerList()
        }
        catch (e: CancellationException){
            AppLogger.reportFatal(e)
        }
        if (playDataList == null || playDataList.isEmpty()) {
            // The user sees the broken-database message, the list state is reported as fatal, and
            // true blocks the cloud save as corrupt local data.
            AdsManager.showForLevel(R.string.app_db_broken)
            AppLogger.reportFatal(MyException("onLoadCloudSavedGame An error was detected in the database. local playing data:" + playDataList))
            return true
        }
        return false
    }


}
