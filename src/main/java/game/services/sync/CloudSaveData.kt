package game.services.sync

import org.json.JSONException
import org.json.JSONObject

/**
 * Wrapping JSONObject for cloud save.
 *
 */
abstract class CloudSaveData {
    /**
     * Holds the sync fields under "updateTime" and "updateUUID" alongside the game values. The put
     * methods refuse those two keys so that the fields and the JSON always agree.
     */
    @JvmField
    val container: JSONObject
    @JvmField
    val updateTime: Long
    @JvmField
    val updateUUID: String?

    /**
     * Construct the CloudSaveData instance with timestamp and uuid.
     *
     * @param updateTime time of the update
     * @param uuid an unique id for the device who saved snapshot.
     */
    @Throws(JSONException::class)
    constructor(updateTime: Long, uuid: String) {
        this.updateTime = updateTime
        this.updateUUID = uuid

        this.container = JSONObject()
        container.put("updateTime", updateTime)
        container.put("updateUUID", uuid)
    }

    constructor(jsonObject: JSONObject) {
        // A missing or non-numeric time becomes 0 instead of failing the whole parse.
        val updateTime = try {
            jsonObject.getLong("updateTime")
        } catch (e: Exception) {
            0L
        }

        this.updateTime = updateTime
        this.updateUUID = getStringOrNull(jsonObject, "updateUUID", null)
        // The parsed object is kept as it is, so later put calls write into it.
        this.container = jsonObject
    }

    abstract fun matchesLocalData(localData: CloudSaveData?): Boolean

    abstract fun isUpdateRequested(): Boolean

    fun getStringOrNull(jsonObject: JSONObject, name: String, defaultValue: String?): String? {
        return try {
            jsonObject.getString(name)
        } catch (e: Exception) {
            null
        }
    }

    @Throws(JSONException::class)
    fun putInt(key: String, value: Int) {
        // A reserved key here would overwrite the sync metadata in the JSON while the fields keep
        // their old values.
        if (key == "updateTime" || key == "updateUUID") {
            throw IllegalArgumentException("key:$key value:$value")
        }

        container.put(key, value)
    }

    /**
     * @throws IllegalArgumentException if key is "updateTime" or "updateUUID"
     */
    @Throws(JSONException::class)
    fun putValue(key: String, value: Any?) {
        if (key == "updateTime" || key == "updateUUID") {
            throw IllegalArgumentException("key:$key value:$value")
        }

        container.put(key, value)
    }

    /**
     * Put Boolean value.
     *
     * @throws IllegalArgumentException if key is "updateTime" or "updateUUID"
     */
    @Throws(JSONException::class)
    fun putBoolean(key: String, value: Boolean) {
        if (key == "updateTime" || key == "updateUUID") {
            throw IllegalArgumentException("key:$key value:$value")
        }

        container.put(key, value)
    }

    override fun toString(): String {
        return container.toString()
    }
}
