/*
 * Gathers ad configuration in one companion: network names, fixed arrays of MaioZone entries, and
 * three function objects that callers invoke around rewards. The arrays are built once when the
 * companion initializes, and only AD_NETWORKS depends on the device, through its API level. The
 * function objects reach app state through App.instance, so that instance and its propertyData
 * must exist before any of them is invoked. The hearts and jewel objects write to propertyData,
 * while the ID object only reads a stored token.
 */
package ads.dialog

import ads.mediation.MaioZone
import ads.mediation.RewardType
import android.content.Context
import android.os.Build
import app.dialog.ProductCatalog
import com.talderix.easysudokupro.core.App
import com.talderix.firebase.FirebaseIdService

/**
 * Takes a Context and an Int amount and returns two strings; REWARD_TEXT_FACTORY below is declared
 * with the same function type written out, so RewardTextProvider fits either.
 */
typealias RewardCallback = (Context, Int) -> Pair<String, String>

/**
 * Holds ad unit IDs and ad-related callbacks
 */

class AdUnits {

    companion object {
        /**
         * Every MaioZone below takes one of these two RewardType values, so each array holds only
         * interstitial-skippable and reward-not-skippable entries.
         */
        private val interstitialSkippable = RewardType.INTERSTITIAL_SKIPPABLE
        private val rewardNotSkippable = RewardType.REWARD_NOT_SKIPPABLE

        /**
         * API 19 and above gets six names with unityads last; older devices get the first five, so
         * SDK_INT 18 yields no unityads entry.
         */
        val AD_NETWORKS = if (Build.VERSION.SDK_INT >= 19) arrayOf("admob", "applovin", "chartboost", "maio", "tapjoy", "unityads") else arrayOf("admob", "applovin", "chartboost", "maio", "tapjoy")
        val FULL_MEDIATION_UNITS = arrayOf(
            MaioZone("ADMOB_UNIT_ID_FULL_MEDIATION_IS", interstitialSkippable, "FullMediation_IS"),
            MaioZone("ADMOB_UNIT_ID_FULL_MEDIATION_RW", rewardNotSkippable, "FullMediation_RW")
        )
        val HOUSE_AD_UNITS = arrayOf(
            MaioZone("ADMOB_UNIT_ID_HOUSE_AD_IS", interstitialSkippable, "HouseAd_IS"),
            MaioZone("ADMOB_UNIT_ID_HOUSE_AD_RW", rewardNotSkippable, "HouseAd_RW")
        )
        /**
         * Each array lists its interstitial entries before its reward entries: three of each here,
         * four in ALT_UNITS and five in SKIPPABLE_UNITS.
         */
        val WATERFALL_UNITS = arrayOf(
            MaioZone("ADMOB_UNIT_ID_WF_IS_A", interstitialSkippable, "WF_IS_A"),
            MaioZone("ADMOB_UNIT_ID_WF_IS_B", interstitialSkippable, "WF_IS_B"),
            MaioZone("ADMOB_UNIT_ID_WF_IS_C", interstitialSkippable, "WF_IS_C"),
            MaioZone("ADMOB_UNIT_ID_WF_RW_A", rewardNotSkippable, "WF_RW_A"),
            MaioZone("ADMOB_UNIT_ID_WF_RW_B", rewardNotSkippable, "WF_RW_B"),
            MaioZone("ADMOB_UNIT_ID_WF_RW_C", rewardNotSkippable, "WF_RW_C"))
        val ALT_UNITS = arrayOf(
            MaioZone("AD_UNIT_ID_A_IS_10USD", interstitialSkippable, "a_is_10usd"),
            MaioZone("AD_UNIT_ID_A_IS_5USD", interstitialSkippable, "a_is_5usd"),
            MaioZone("AD_UNIT_ID_A_IS_1USD", interstitialSkippable, "a_is_1usd"),
            MaioZone("AD_UNIT_ID_A_IS_AUTO", interstitialSkippable, "a_is_auto"),
            MaioZone("AD_UNIT_ID_A_RW_10USD", rewardNotSkippable, "a_rw_10usd"),
            MaioZone("AD_UNIT_ID_A_RW_5USD", rewardNotSkippable, "a_rw_5usd"),
            MaioZone("AD_UNIT_ID_A_RW_1USD", rewardNotSkippable, "a_rw_1usd"),
            MaioZone("AD_UNIT_ID_A_RW_AUTO", rewardNotSkippable, "a_rw_auto"))
        val SKIPPABLE_UNITS = arrayOf(
            MaioZone("ZONE_ID_SKIPPABLE_A", interstitialSkippable, "skippable_A"),
            MaioZone("ZONE_ID_SKIPPABLE_B", interstitialSkippable, "skippable_B"),
            MaioZone("ZONE_ID_SKIPPABLE_C", interstitialSkippable, "skippable_C"),
            MaioZone("ZONE_ID_SKIPPABLE_D", interstitialSkippable, "skippable_D"),
            MaioZone("ZONE_ID_SKIPPABLE_E", interstitialSkippable, "skippable_E"),
            MaioZone("ZONE_ID_NOT_SKIPPABLE_A", rewardNotSkippable, "not_skippable_A"),
            MaioZone("ZONE_ID_NOT_SKIPPABLE_B", rewardNotSkippable, "not_skippable_B"),
            MaioZone("ZONE_ID_NOT_SKIPPABLE_C", rewardNotSkippable, "not_skippable_C"),
            MaioZone("ZONE_ID_NOT_SKIPPABLE_D", rewardNotSkippable, "not_skippable_D"),
            MaioZone("ZONE_ID_NOT_SKIPPABLE_E", rewardNotSkippable, "not_skippable_E"))
        val WATERFALL_TAGGED_UNITS = arrayOf(
            MaioZone("IS_WF_A", interstitialSkippable, "IS_WF_A"),
            MaioZone("IS_WF_B", interstitialSkippable, "IS_WF_B"),
            MaioZone("IS_WF_C", interstitialSkippable, "IS_WF_C"),
            MaioZone("RW_WF_A", rewardNotSkippable, "RW_WF_A"),
            MaioZone("RW_WF_B", rewardNotSkippable, "RW_WF_B"),
            MaioZone("RW_WF_C", rewardNotSkippable, "RW_WF_C"))


        /**
         * Callback for providing text after a reward has been accepted
         */
        val REWARD_TEXT_FACTORY: (Context, Int) -> Pair<String, String> = RewardTextProvider()

        /**
         * Increments the counter up to 5 and returns it
         */
        val HINT_COUNTER_PROVIDER: () -> Int = HintCounter()

        /**
         * Get the current Firebase ID
         */
        val FIREBASE_ID_PROVIDER: () -> String? = FirebaseIdProvider()
    }

    class HintCounter: () -> Int {
        /**
         * Locks propertyData itself, so the check, the increment and the save happen as one step:
         * two calls racing at 4 give 5 and then 5, never 6.
         */
        override fun invoke() = App.instance.propertyData.run { synchronized(this) {
            // Saves only when hearts actually changes; at 5 or above nothing is written, and the
            // current value is still returned.
            if (hearts < 5) {
                hearts ++
                saveData()
            }
            hearts
        } }
    }

    class FirebaseIdProvider: () -> String? {
        /**
         * Returns whatever token FirebaseIdService has stored for the app; the declared type
         * allows null.
         */
        override fun invoke() = FirebaseIdService.getStoredToken(App.instance)
    }

    class RewardTextProvider: RewardCallback {
        override fun invoke(context: Context, jewels: Int): Pair<String, String> {
            // The jewels are credited first, so the debug string built on the next line is taken
            // after the credit.
            App.instance.propertyData.addJewels(false, jewels)
            // The first string comes from JEWEL_REWARD for this amount, and the second is
            // propertyData's debug dump.
            return ProductCatalog.ProductSku.JEWEL_REWARD.describe(context, jewels) to App.instance.propertyData.toDebugString()
        }
    }
}
