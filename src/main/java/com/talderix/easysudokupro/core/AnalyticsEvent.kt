package com.talderix.easysudokupro.core

import app.analytics.Analytics
import app.logging.FlurryLog
import app.logging.LoggerHolder
import com.flurry.android.FlurryAgent

/**
 * eventName is the string sent to analytics. Keep it unchanged if a constant is renamed, or
 * reported event names will change.
 */
enum class AnalyticsEvent(val eventName: String) {
	APP_Init("APP_Init"),
	APP_Retention("APP_Retention"),
	GAME_Result("GAME_Result"),
	GAME_Setting("GAME_Setting"),
	GAME_UseItem("GAME_UseItem"),
	GAMETUTORIAL_SkipInLevelScreen("GAMETUTORIAL_SkipInLevelScreen"),
	GAMETUTORIAL_Result("GAMETUTORIAL_Result"),
	HOUSE_AD_Result("HOUSE_AD_Result"),
	IAB_Event("IAB_Event"),
	REQUEST_Consent("REQUEST_Consent"),
	REQUEST_Review("REQUEST_Review"),
	REQUEST_Update("REQUEST_Update"),
	USE_CURRENCY_ForItem("USE_CURRENCY_ForItem"),
	USE_CURRENCY_StopAdsTemporally("USE_CURRENCY_StopAdsTemporally");

	fun track(params: Map<String, String>) {
		dispatch(eventName, params)
	}

	companion object {
		/**
		 * Every event goes to Analytics. The second sink (Flurry) gets it only when FlurryLog is
		 * enabled and a Flurry session is active, otherwise it is queued in pendingEvents. Failures there
		 * are reported, not thrown.
		 */
		fun dispatch(event: String, params: Map<String, String>) {
			Analytics.logEvent(event, params)
			try {
				if (FlurryLog.enabled && FlurryAgent.isSessionActive()) {
					FlurryAgent.logEvent(event, params)
				} else {
					// keep the event until it can be sent
					FlurryLog.pending.add(Pair(event, params))
				}
			} catch (e: Exception) {
				LoggerHolder.logger?.report(e)
			}
		}
	}
}
