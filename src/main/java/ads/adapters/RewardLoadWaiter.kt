/*
 * Waits up to about one second for maio to have a prepared zone, then shows the rewarded ad either
 * way. It polls every 100 ms under the maio monitor. On success it records show times and then
 * calls MaioAdapter.showReward; on timeout it calls showReward without a prepared zone. For the
 * Prime placement, a loading message is posted to the main thread first.
 */
package ads.adapters

import ads.mediation.MaioZone
import android.app.Activity
import android.os.Handler
import android.os.Looper
import app.support2.ProgressMessageRunnable
import com.talderix.easysudokupro.R
import kotlinx.coroutines.delay

class RewardLoadWaiter(
    private val maio: MaioAdapter,
    private val activity: Activity,
    private val startTime: Long,
    private val adUnit: MaioZone,
    private val rewardType: BaseAdNetwork.IncentiveType
) {
    suspend fun run() {
        // Posting through a main-looper Handler lets run() execute in a background coroutine while
        // the progress UI is still updated on the main thread.
        if (maio.placement == "Prime") {
            Handler(Looper.getMainLooper()).post(
                ProgressMessageRunnable(activity, activity.getString(R.string.libs_loading))
            )
        }

        var count = 0
        while (true) {
            val stopped = synchronized(maio) {
                val endTime = System.nanoTime()
                val duraitonMillis = (endTime - startTime) / 1_000_000
                val prepared = maio.findPreparedZone(null)
                if (prepared != null) {
                    val message = "reward while-thread call onShowReward. [dur:${duraitonMillis}ms count:$count]"
                    maio.logInfo(message)
                    // Show times are recorded only on the success path, not on timeout.
                    maio.computeShowTimes(endTime)
                    MaioAdapter.showReward(maio, activity, adUnit, rewardType)
                    true
                } else if (duraitonMillis > 1_000L) {
                    val message = "reward while-thread loading time out. [dur:${duraitonMillis}ms count:$count] -> call onShowReward()"
                    maio.logInfo(message)
                    MaioAdapter.showReward(maio, activity, adUnit, rewardType)
                    true
                } else {
                    false
                }
            }
            if (stopped) {
                break
            }
            count++
            delay(100L)
        }
    }
}
