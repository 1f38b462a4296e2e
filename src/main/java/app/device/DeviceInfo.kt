package app.device

import android.os.Build

/**
 * Names this device in cloud saves, so the player can tell which device saved what.
 */
object DeviceInfo {
    fun getDeviceId(): String = Build.MANUFACTURER + " " + Build.MODEL
}
