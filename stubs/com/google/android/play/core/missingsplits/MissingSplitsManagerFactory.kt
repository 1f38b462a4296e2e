// Stand-in for Play Core's missing-splits check (com.google.android.play:core, not served here).
// Computed from the app's own package info: an app whose manifest says it needs splits
// ("com.android.vending.splits.required") but that was installed without any split APK is
// missing them.
package com.google.android.play.core.missingsplits

import android.content.Context
import android.content.pm.PackageManager

interface MissingSplitsManager {
    fun disableAppIfMissingRequiredSplits(): Boolean
}

object MissingSplitsManagerFactory {
    @JvmStatic
    fun create(context: Context): MissingSplitsManager = object : MissingSplitsManager {
        override fun disableAppIfMissingRequiredSplits(): Boolean {
            val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            val required = info.metaData?.getBoolean("com.android.vending.splits.required", false) ?: false
            return required && info.splitSourceDirs.isNullOrEmpty()
        }
    }
}
