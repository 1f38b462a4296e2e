/*
 * Checks that MaioRatioDelivery's interstitial type, a ratio string, follows the
 * skippable-interstitial outcomes recorded by countUp3, while reward-zone outcomes leave it
 * unchanged.
 */
package ads.mediation

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MaioRatioDeliveryTest {
    @Test
    fun theInterstitialTypeFollowsTheRecentOutcomes() {
        val zones = arrayOf(MaioZone("s", RewardType.INTERSTITIAL_SKIPPABLE, "S"), MaioZone("n", RewardType.REWARD_NOT_SKIPPABLE, "N"))
        // Built with one skippable and one non-skippable zone, a base path, a log file name and
        // two null arguments.
        val d = MaioRatioDelivery(RuntimeEnvironment.getApplication(), "u/", "m.txt", null, null, zones)
        // an empty log counts as fully completed: type A
        assertEquals("0:2", d.getInterstitialType())
        // After two outcomes with false as the last argument the type becomes 1:0, and one true
        // outcome brings it back to 0:1.
        d.countUp3(true, RewardType.INTERSTITIAL_SKIPPABLE, false)
        d.countUp3(true, RewardType.INTERSTITIAL_SKIPPABLE, false)
        assertEquals("1:0", d.getInterstitialType())
        d.countUp3(true, RewardType.INTERSTITIAL_SKIPPABLE, true)
        assertEquals("0:1", d.getInterstitialType())
        // an outcome of an unknown zone is not logged
        d.countUp3(false, RewardType.INTERSTITIAL_SKIPPABLE, false)
        assertEquals("0:1", d.getInterstitialType())
        // Outcomes of the reward zone do not affect the interstitial type.
        d.countUp3(true, RewardType.REWARD_NOT_SKIPPABLE, true)
        d.countUp3(true, RewardType.REWARD_NOT_SKIPPABLE, true)
        assertEquals("0:1", d.getInterstitialType())
    }
}
