/*
 * Waits for the adapter's placement2 interstitial. Once it is cached, load times are recorded and
 * the latch is released. On timeout, a failure is reported instead and the latch is left
 * uncounted. Each check holds the adapter's lock, but the delay runs outside it.
 */
package ads.adapters

import com.chartboost.sdk.Chartboost
import kotlinx.coroutines.delay
import java.util.concurrent.CountDownLatch

// Polls every 250ms until an interstitial is cached or 4s have passed
suspend fun loadInterstitialCoroutine(network: ChartboostAdapter, start: Long, countDownLatch: CountDownLatch) {
    while (true) {
        synchronized(network) {
            val now = System.nanoTime()
            val t = (now - start) / 1000000
            if (Chartboost.hasInterstitial(network.placement2)) {
                network.logInfo("interstitial hasInterstitial dur: " + t + "ms -> while-thread countDown : " + network.placement2)
                network.computeLoadTimes(now)
                countDownLatch.countDown()
                return
            }
            // The comparison is strict, so the timeout fires on the first check past 4000ms, which
            // can be up to about 4250ms.
            if (t > 4000L) {
                network.logInfo("interstitial while-thread time out. dur: " + t + "ms -> call onFailure.")
                network.onInterstitialFailed(network.networkName, network.placement2, "TIME_OUT")
                return
            }
        }
        delay(250L)
    }
}
