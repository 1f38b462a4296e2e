/*
 * Works out once, at construction, whether this device's stored token is in a remote list, and
 * holds a bounded cache of capacity 100 keyed by Long. A shared instance can be kept in the
 * volatile companion field.
 */
package app.feedback

import app.settings2.RemoteConfig
import app.cache.BoundedCache
import com.talderix.easysudokupro.core.App
import com.talderix.firebase.AppLogger
import com.talderix.firebase.FirebaseIdService

class DeveloperAccess {
    val cache: Map<Long, String> = BoundedCache(100)

    // Allowed only when this device's stored token is in the comma-separated remote list
    val allowed: Boolean = try {
        val myToken = FirebaseIdService.getStoredToken(App.instance)
        if (myToken != null) {
            // Entries are compared exactly, so a space after a comma prevents a match.
            val logStoreToken = RemoteConfig.reader.read(RemoteConfig.logStoreToken).split(",")
            logStoreToken.any { it == myToken }
        } else {
            false
        }
    } catch (e: Exception) {
        AppLogger.reportSolo(e)
        false
    }

    companion object {
        @Volatile
        @JvmField
        var instance: DeveloperAccess? = null
    }
}
