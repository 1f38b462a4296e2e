package ads.adapters

import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.OnPaidEventListener

/**
 * Logs what one shown AdMob ad earned; kind 0 is an interstitial, 1 a reward.
 */
class DataTypeConfig(
    private val owner: AbstractAdMob,
    private val adapterName: String,
    private val adId: String?,
    private val kind: Int
) : OnPaidEventListener {
    override fun onPaidEvent(adValue: AdValue) {
        val type = if (kind == 0) "Interstitial" else "Reward"
        owner.logInfo("$type onPaidEvent($adapterName/$adId) ${adValue.valueMicros} ${adValue.currencyCode}")
    }
}
