/*
 * Holds one cloud-save record both as typed fields and in the key-value form inherited from
 * CloudSaveData. The value constructor copies sixteen fields out of a PropertyData.Snapshot and
 * passes every value to the inherited put methods, each under a fixed key. Along the way, each
 * PlayDataContainer becomes a JSON object, with its byte arrays stored as Base64 text. The JSON
 * constructor reads that form back: missing core keys make it throw, while version, groupId and
 * the trailing settings fall back to defaults. matchesLocalData compares two records field by
 * field, nested containers included, and isUpdateRequested answers from version alone.
 */
package app.cloudsync

import android.util.Base64
import app.property.PropertyData
import game.services.sync.CloudSaveData
import org.json.JSONArray
import org.json.JSONObject

class RemoteConfig : CloudSaveData {
    /**
     * This value is written under its own key but is not part of matchesLocalData, so two records
     * that differ only here still match.
     */
    val sessionKey: String?
    val version: Int
    val groupId: Int
    val privacyFlag: Boolean
    val priority: Int
    val pollInterval: Int
    val maxRetries: Int
    val timeoutMs: Int
    val batchSize: Int
    val cacheLimit: Int
    val refreshDelay: Int
    val startLevel: Int
    val endLevel: Int
    val bonusCount: Int
    val rewardIndex: Int
    val minDelay: Int
    val maxDelay: Int
    val sampleRate: Int
    val limit: Int
    /**
     * matchesLocalData compares this list position by position, so the same containers in another
     * order do not match.
     */
    val playDataList: List<PlayDataContainer>
    val offset: Int
    val allowSync: Boolean
    val debugMode: Boolean
    val retryOnFail: Boolean
    val logEnabled: Boolean
    val trackEnabled: Boolean
    val level: Int
    /**
     * Nullable; two records match when both are null or both hold equal text.
     */
    val revisionTag: String?
    val updateTime2: Long

    /**
     * The caller supplies every value at once. Besides setting the fields, the constructor hands
     * each value to the inherited storage under a fixed key, so the stored form reflects the state
     * at construction.
     */
    constructor(
        updateTime: Long,
        updateUUID: String,
        sessionKey: String?,
        version: Int,
        groupId: Int,
        snapshot: PropertyData.Snapshot,
        playDataContainerList: List<PlayDataContainer>,
        offset: Int,
        allowSync: Boolean,
        debugMode: Boolean,
        retryOnFail: Boolean,
        logEnabled: Boolean,
        trackEnabled: Boolean,
        level: Int,
        revisionTag: String?,
        updateTime2: Long
    ) : super(updateTime, updateUUID) {
        this.sessionKey = sessionKey
        this.version = version
        this.groupId = groupId
        // These sixteen fields are Int or Boolean values copied out of the snapshot, so later
        // changes to the snapshot do not reach this object.
        privacyFlag = snapshot.removeAds
        priority = snapshot.adTier
        pollInterval = snapshot.jewels
        maxRetries = snapshot.stars
        timeoutMs = snapshot.autoPencilmarkCount
        batchSize = snapshot.checkCount
        cacheLimit = snapshot.markerCount
        refreshDelay = snapshot.hintCount
        startLevel = snapshot.otherAdFailures
        endLevel = snapshot.otherAdViews
        bonusCount = snapshot.maioAdFailures
        rewardIndex = snapshot.maioAdViews
        minDelay = snapshot.admobAdFailures
        maxDelay = snapshot.admobAdViews
        sampleRate = snapshot.unityAdFailures
        limit = snapshot.unityAdViews
        // Keeps the caller's list itself; the JSON array below is built from it once, here.
        this.playDataList = playDataContainerList
        this.offset = offset
        this.allowSync = allowSync
        this.debugMode = debugMode
        this.retryOnFail = retryOnFail
        this.logEnabled = logEnabled
        this.trackEnabled = trackEnabled
        this.level = level
        this.revisionTag = revisionTag
        this.updateTime2 = updateTime2
        // sessionKey may be null, so it goes through putValue rather than a typed put.
        putValue("GaDB", sessionKey)
        putInt("GaDA", version)
        putInt("GaDC", groupId)
        putBoolean("PrDA", privacyFlag)
        putInt("PrDB", priority)
        putInt("PrDE", pollInterval)
        putInt("PrDF", maxRetries)
        putInt("PrDG", timeoutMs)
        putInt("PrDH", batchSize)
        putInt("PrDI", cacheLimit)
        putInt("PrDJ", refreshDelay)
        putInt("PrDAA", startLevel)
        putInt("PrDAB", endLevel)
        putInt("PrDAC", bonusCount)
        putInt("PrDAD", rewardIndex)
        putInt("PrDAE", minDelay)
        putInt("PrDAF", maxDelay)
        putInt("PrDAG", sampleRate)
        putInt("PrDAH", limit)
        // One JSON object per container, appended in list order; the JSON constructor rebuilds the
        // list in that same order, which matchesLocalData relies on.
        val playDataArray = JSONArray()
        for (playData in playDataContainerList) {
            val item = JSONObject()
            item.put("PlDA", playData.typeCode)
            item.put("PlDB", playData.variant)
            item.put("PlDC", playData.index)
            item.put("PlDD", playData.timestamp)
            item.put("PlDE", playData.count)
            item.put("PlDF", playData.size)
            item.put("PlDG", playData.lastSeen)
            item.put("PlDH", playData.rank)
            item.put("PlDI", playData.score)
            item.put("PlDJ", playData.weight)
            item.put("PlDK", playData.group)

            // If any array of a group fails to encode, the whole group is stored as null
            var keyString: String? = null
            var ivString: String? = null
            var tagString: String? = null
            try {
                // Flag 0 is Base64.DEFAULT, the same flag the JSON constructor decodes with, so
                // the text round-trips.
                keyString = Base64.encodeToString(playData.keyData, 0)
                ivString = Base64.encodeToString(playData.ivData, 0)
                tagString = Base64.encodeToString(playData.tagData, 0)
            } catch (e: Exception) {
                keyString = null
                ivString = null
            }
            // JSONObject.put with a null value removes the key, so a failed group ends up absent
            // from the item; on reading, getString then throws and the group comes back as null.
            item.put("PlDL", keyString)
            item.put("PlDM", ivString)
            item.put("PlDN", tagString)
            item.put("PlDO", playData.tagVersion)
            item.put("PlDP", playData.mode)
            item.put("PlDQ", playData.flags)
            // blobData is encoded on its own, so a failure here nulls only this entry and leaves
            // the other groups alone.
            var blobString: String? = null
            try {
                blobString = Base64.encodeToString(playData.blobData, 0)
            } catch (e: Exception) {
            }
            item.put("PlDR", blobString)
            item.put("PlDS", playData.sequence)
            item.put("PlDT", playData.startTime)
            item.put("PlDU", playData.state)
            // The three payloads form one group, like the key group: a failure in any of them
            // leaves all three null.
            var payloadAString: String? = null
            var payloadBString: String? = null
            var payloadCString: String? = null
            try {
                payloadAString = Base64.encodeToString(playData.payloadA, 0)
                payloadBString = Base64.encodeToString(playData.payloadB, 0)
                payloadCString = Base64.encodeToString(playData.payloadC, 0)
            } catch (e: Exception) {
                payloadAString = null
                payloadBString = null
                payloadCString = null
            }
            item.put("PlDV", payloadAString)
            item.put("PlDW", payloadBString)
            item.put("PlDX", payloadCString)
            item.put("PlDY", playData.checksum)
            playDataArray.put(item)
        }
        // The array is stored under a single key only after every container has been added.
        putValue("GaDD", playDataArray)

        // Trailing settings. The JSON constructor gives each of them a default, so data read
        // without them still loads.
        putInt("PrKA", offset)
        putBoolean("PrKB", allowSync)
        putBoolean("PrKC", debugMode)
        putBoolean("PrKD", retryOnFail)
        putBoolean("PrKE", logEnabled)
        putBoolean("PrKF", trackEnabled)
        putInt("PrKG", this.level)
        putValue("RevA", this.revisionTag)
        // The require throws IllegalArgumentException, naming the key and value, only if the key
        // is one of the two reserved names. Otherwise the long goes straight into container.
        val key = "RevB"
        val value = updateTime2
        val valid = !(key == "updateTime" || key == "updateUUID")
        require(valid) { "key:$key value:$value" }
        container.put(key, value)
    }

    /**
     * Rebuilds a record from the JSON the value constructor produces, after super(json). Keys read
     * without a try throw JSONException out of the constructor, while keys read inside try blocks
     * fall back to defaults.
     */
    constructor(json: JSONObject) : super(json) {
        sessionKey = getStringOrNull(json, "GaDB", null)

        // version falls back to 1 when its key is missing or is not an int; with 1,
        // isUpdateRequested returns false.
        var n = 1
        try {
            n = json.getInt("GaDA")
        } catch (e: Exception) {
        }
        version = n
        // groupId falls back to 0 in the same way.
        groupId = try {
            json.getInt("GaDC")
        } catch (e: Exception) {
            0
        }

        // From here through the container array, every key is required. A missing one makes
        // getBoolean, getInt or getJSONArray throw, and the whole construction fails.
        privacyFlag = json.getBoolean("PrDA")
        priority = json.getInt("PrDB")
        pollInterval = json.getInt("PrDE")
        maxRetries = json.getInt("PrDF")
        timeoutMs = json.getInt("PrDG")
        batchSize = json.getInt("PrDH")
        cacheLimit = json.getInt("PrDI")
        refreshDelay = json.getInt("PrDJ")
        startLevel = json.getInt("PrDAA")
        endLevel = json.getInt("PrDAB")
        bonusCount = json.getInt("PrDAC")
        rewardIndex = json.getInt("PrDAD")
        minDelay = json.getInt("PrDAE")
        maxDelay = json.getInt("PrDAF")
        sampleRate = json.getInt("PrDAG")
        limit = json.getInt("PrDAH")
        val playDataArray = json.getJSONArray("GaDD")
        val playDataContainers = ArrayList<PlayDataContainer>(playDataArray.length())

        // Items are read in array order, which keeps the list order that was written.
        for (i in 0 until playDataArray.length()) {
            val item = playDataArray.getJSONObject(i)
            val typeCode = item.getInt("PlDA")
            val variation = item.getInt("PlDB")
            val index = item.getInt("PlDC")
            val tutorialIndex = item.getLong("PlDD")
            val count = item.getInt("PlDE")
            val records = item.getInt("PlDF")
            val timeListened = item.getLong("PlDG")
            val reward = item.getInt("PlDH")
            val score = item.getInt("PlDI")
            val weight = item.getInt("PlDJ")
            val offset = item.getInt("PlDK")

            var keyData: ByteArray? = null
            var ivData: ByteArray? = null
            var tagData: ByteArray? = null
            // tagVersion is read only after all three arrays decode. So an item whose key group is
            // absent also gets 0 here, whatever was written for it.
            var adThreshold = 0

            // This mirrors the writer's grouping. If any of the three is missing or is not valid
            // Base64, all three become null. For example, if key and iv are present but tag is
            // absent, getString throws on the third, and the two arrays already decoded are reset
            // to null.
            try {
                keyData = Base64.decode(item.getString("PlDL"), 0)
                ivData = Base64.decode(item.getString("PlDM"), 0)
                tagData = Base64.decode(item.getString("PlDN"), 0)
                adThreshold = item.getInt("PlDO")
            } catch (e: Exception) {
                keyData = null
                ivData = null
                tagData = null
            }

            // These are required again; a missing key throws out of the constructor.
            val channelId = item.getInt("PlDP")
            val isClosed = item.getInt("PlDQ")

            // Decoded alone; a missing or undecodable value leaves only blobData null.
            var blobData: ByteArray? = null
            try {
                blobData = Base64.decode(item.getString("PlDR"), 0)
            } catch (e: Exception) {
            }

            val isPinned = item.getInt("PlDS")
            val targetLevel = item.getLong("PlDT")
            val isMuted = item.getInt("PlDU")

            // The payloads are decoded as one group: one failure nulls all three.
            var payloadA: ByteArray? = null
            var payloadB: ByteArray? = null
            var payloadC: ByteArray? = null
            try {
                payloadA = Base64.decode(item.getString("PlDV"), 0)
                payloadB = Base64.decode(item.getString("PlDW"), 0)
                payloadC = Base64.decode(item.getString("PlDX"), 0)
            } catch (e: Exception) {
                payloadA = null
                payloadB = null
                payloadC = null
            }

            val isCritical = item.getInt("PlDY")
            // Arguments are positional, so each local lands in the container field at the same
            // position whatever its name; for example, tutorialIndex becomes timestamp.
            playDataContainers.add(
                PlayDataContainer(
                    typeCode,
                    variation,
                    index,
                    tutorialIndex,
                    count,
                    records,
                    timeListened,
                    reward,
                    score,
                    weight,
                    offset,
                    keyData,
                    ivData,
                    tagData,
                    adThreshold,
                    channelId,
                    isClosed,
                    blobData,
                    isPinned,
                    targetLevel,
                    isMuted,
                    payloadA,
                    payloadB,
                    payloadC,
                    isCritical
                )
            )
        }

        playDataList = playDataContainers
        // Each trailing setting has its own default: offset and level 0, debugMode false, the
        // other four flags true, and updateTime2 0.
        this.offset = try {
            json.getInt("PrKA")
        } catch (e: Exception) {
            0
        }
        allowSync = try {
            json.getBoolean("PrKB")
        } catch (e: Exception) {
            true
        }
        debugMode = try {
            json.getBoolean("PrKC")
        } catch (e: Exception) {
            false
        }
        retryOnFail = try {
            json.getBoolean("PrKD")
        } catch (e: Exception) {
            true
        }
        logEnabled = try {
            json.getBoolean("PrKE")
        } catch (e: Exception) {
            true
        }
        trackEnabled = try {
            json.getBoolean("PrKF")
        } catch (e: Exception) {
            true
        }
        this.level = try {
            json.getInt("PrKG")
        } catch (e: Exception) {
            0
        }
        // revisionTag is read through getStringOrNull, with null as the fallback.
        revisionTag = getStringOrNull(json, "RevA", null)
        updateTime2 = try {
            json.getLong("RevB")
        } catch (e: Exception) {
            0L
        }
    }

    /**
     * Returns false at the first field that differs and true only if all fields match, except
     * sessionKey. The nested containers are compared element by element.
     */
    override fun matchesLocalData(cloudSaveData: CloudSaveData?): Boolean {
        if (cloudSaveData == null) return false

        // This cast is unchecked: a CloudSaveData that is not a RemoteConfig throws
        // ClassCastException instead of returning false.
        val remoteConfig = cloudSaveData as RemoteConfig
        if (this.version != remoteConfig.version) return false
        if (this.groupId != remoteConfig.groupId) return false
        if (this.privacyFlag != remoteConfig.privacyFlag) return false
        if (this.priority != remoteConfig.priority) return false
        if (this.pollInterval != remoteConfig.pollInterval) return false
        if (this.maxRetries != remoteConfig.maxRetries) return false
        if (this.timeoutMs != remoteConfig.timeoutMs) return false
        if (this.batchSize != remoteConfig.batchSize) return false
        if (this.cacheLimit != remoteConfig.cacheLimit) return false
        if (this.refreshDelay != remoteConfig.refreshDelay) return false
        if (this.startLevel != remoteConfig.startLevel) return false
        if (this.endLevel != remoteConfig.endLevel) return false
        if (this.bonusCount != remoteConfig.bonusCount) return false
        if (this.rewardIndex != remoteConfig.rewardIndex) return false
        if (this.minDelay != remoteConfig.minDelay) return false
        if (this.maxDelay != remoteConfig.maxDelay) return false
        if (this.sampleRate != remoteConfig.sampleRate) return false
        if (this.limit != remoteConfig.limit) return false
        // Checking the sizes first keeps the indexed loop below within both lists.
        if (this.playDataList.size != remoteConfig.playDataList.size) return false

        val size = this.playDataList.size
        for (i in 0 until size) {
            val current = this.playDataList[i]
            val other = remoteConfig.playDataList[i]
            // PlayDataContainer is a plain class without a generated equals, so its fields are
            // compared one by one.
            if (current.typeCode != other.typeCode) return false
            if (current.variant != other.variant) return false
            if (current.index != other.index) return false
            if (current.timestamp != other.timestamp) return false
            if (current.count != other.count) return false
            if (current.size != other.size) return false
            if (current.lastSeen != other.lastSeen) return false
            if (current.rank != other.rank) return false
            if (current.score != other.score) return false
            if (current.weight != other.weight) return false
            if (current.group != other.group) return false
            // contentEquals on nullable arrays treats two nulls as equal, but null and an empty
            // array as different.
            if (!current.keyData.contentEquals(other.keyData)) return false
            if (!current.ivData.contentEquals(other.ivData)) return false
            if (!current.tagData.contentEquals(other.tagData)) return false
            if (current.tagVersion != other.tagVersion) return false
            if (current.mode != other.mode) return false
            if (current.flags != other.flags) return false
            if (!current.blobData.contentEquals(other.blobData)) return false
            if (current.sequence != other.sequence) return false
            if (current.startTime != other.startTime) return false
            if (current.state != other.state) return false
            if (!current.payloadA.contentEquals(other.payloadA)) return false
            if (!current.payloadB.contentEquals(other.payloadB)) return false
            if (!current.payloadC.contentEquals(other.payloadC)) return false
            if (current.checksum != other.checksum) return false
        }

        if (this.offset != remoteConfig.offset) return false
        if (this.allowSync != remoteConfig.allowSync) return false
        if (this.debugMode != remoteConfig.debugMode) return false
        if (this.retryOnFail != remoteConfig.retryOnFail) return false
        if (this.logEnabled != remoteConfig.logEnabled) return false
        if (this.trackEnabled != remoteConfig.trackEnabled) return false
        if (this.level != remoteConfig.level) return false
        // Two null tags match; a null tag never matches a non-null one.
        if (this.revisionTag == null) {
            if (remoteConfig.revisionTag != null) return false
        } else if (this.revisionTag != remoteConfig.revisionTag) return false
        // updateTime2 is the last check, so its result decides once every other field has matched.
        return this.updateTime2 == remoteConfig.updateTime2
    }

    /**
     * Answers from version alone: 2 or more gives true, while 1 or less gives false. That includes
     * a record read from JSON with no version key, which gets 1.
     */
    override fun isUpdateRequested(): Boolean {
        return version > 1
    }

    /**
     * A plain holder of one entry of play data. The value constructor writes each field under its
     * own key in declaration order, and the JSON constructor reads them back in that order.
     */
    class PlayDataContainer(
        val typeCode: Int,
        val variant: Int,
        val index: Int,
        val timestamp: Long,
        val count: Int,
        val size: Int,
        val lastSeen: Long,
        val rank: Int,
        val score: Int,
        val weight: Int,
        val group: Int,
        val keyData: ByteArray?,
        val ivData: ByteArray?,
        val tagData: ByteArray?,
        val tagVersion: Int,
        val mode: Int,
        val flags: Int,
        val blobData: ByteArray?,
        val sequence: Int,
        val startTime: Long,
        val state: Int,
        val payloadA: ByteArray?,
        val payloadB: ByteArray?,
        val payloadC: ByteArray?,
        val checksum: Int
    )
}
