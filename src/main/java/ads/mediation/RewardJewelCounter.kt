/*
 * Holds a reward count and timestamp, loaded once from their own preferences file when the
 * singleton is created. Assigning the fields changes memory only, since nothing here writes them
 * back.
 */
package ads.mediation

import android.content.Context
import app.prefs.AbstractSharedPref

class RewardJewelCounter private constructor(context: Context) {
    val appContext: Context = context.applicationContext

    // カウント
    var rewardCount = SharedPrefs.instance.loadInt(
        appContext,
        "RJC",
        0
    )

    // 時刻
    var rewardTimestamp = SharedPrefs.instance.loadLong(
        appContext,
        "RJT",
        0L
    )

    companion object {
        @Volatile
        private var instance: RewardJewelCounter? = null

        // The first caller's context fixes the application context; both values default to 0 when
        // never saved.
        fun getInstance(
            context: Context
        ): RewardJewelCounter {
            return instance
                ?: synchronized(this) {
                instance
                    ?: RewardJewelCounter(context = context).also {
                    instance = it
                }
            }
        }
    }

    class SharedPrefs : AbstractSharedPref("AdsRewardJewelSharedPrefs") {
        companion object {
            val instance = SharedPrefs()
        }
    }
}
