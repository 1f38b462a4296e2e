/*
 * Receives new messaging tokens and stores each under the "FisA" key through TokenCache when
 * AppLogger.appInfo supplies a Context. getStoredToken reads the same key, and setLoggingEnabled
 * uses that value as the Crashlytics user id.
 */
package com.talderix.firebase

import android.content.Context
import app.analytics.TokenCache
import app.log.LogLevel
import com.talderix.FirebaseToken
import com.google.firebase.messaging.FirebaseMessagingService
import org.jetbrains.annotations.Nullable

internal class FirebaseIdService : FirebaseMessagingService() {
    companion object {
        /** 保存済みの場合取り出す(キャッシュからは読み取るだけ) */
        @Nullable
        @JvmStatic
        fun getStoredToken(context: Context): String? {
            return TokenCache.loadString(context, "FisA", null)
        }
    }

    override fun onNewToken(token: String) {
        val l = LogLevel.INFO
        val h = AppLogger.LogHelper
        val context = AppLogger.appInfo?.getContext()
        if (context != null) {
            TokenCache.saveString(context, "FisA", token)
            h.log2(l, "FirebaseIdService", "FirebaseId onNewToken token|" + token)
        }
        // Logged even when no Context was available, so a refresh is still recorded though the
        // token is not stored.
        h.log2(l, "FirebaseIdService", "onTokenRefresh " + FirebaseToken.current())
    }
}
