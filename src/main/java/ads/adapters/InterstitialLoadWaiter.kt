/*
 * Polls maio every 100 ms from a coroutine until a prepared zone exists or more than one second
 * has passed since startTime. On success it records load times and counts down the latch so a
 * waiting caller can continue. On timeout it reports a TIME_OUT failure and marks MaioPlayable
 * invalid. Each check holds the maio monitor, so it does not interleave with other code
 * synchronized on the same adapter.
 */
package ads.adapters

import android.app.Activity
import ads.mediation.MaioPlayable
import ads.mediation.MaioZone
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.delay

class InterstitialLoadWaiter(
    private val maio: MaioAdapter,
    private val startTime: Long,
    private val latch: CountDownLatch,
    private val adUnit: MaioZone,
    private val activity: Activity,
) {
    suspend fun run() {
        var count = 0
        while (true) {
            val stopped = synchronized(maio) {
                val endTime = System.nanoTime()
                // Converts nanoseconds to milliseconds; for example, 1_250_000_000 ns gives 1250
                // ms, which passes the 1_000 limit below.
                val durationMills = (endTime - startTime) / 1_000_000
                val prepared = maio.findPreparedZone(null)
                if (prepared != null) {
                    val message = "interstitial while-thread do countdown countDownLatch. [dur:${durationMills}ms count:$count]"
                    maio.logInfo(message)
                    maio.computeLoadTimes(endTime)
                    latch.countDown()
                    true
                } else if (durationMills > 1_000) {
                    val message = "interstitial while-thread give up. [dur:${durationMills}ms count:$count] -> call onInterstitialLoadFailure()"
                    maio.logInfo(message)
                    // The latch is not counted down on this path, only the failure is reported.
                    maio.onInterstitialFailed(maio.networkName, adUnit.zoneId, "TIME_OUT", null)
                    MaioPlayable.getInstance(activity, maio.config).markInvalid(activity)
                    true
                } else {
                    false
                }
            }
            if (stopped) {
                break
            }
            // count is the number of finished polls and appears only in the log lines; with 100 ms
            // delays it reaches about 10 before the timeout.
            count++
            delay(100L)
        }
    }
}
