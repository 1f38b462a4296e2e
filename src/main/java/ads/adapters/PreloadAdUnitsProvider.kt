/*
 * Chooses which interstitial zones to preload. The count is the largest leading number among the
 * comma-separated "count:value" cells of INTERSTITIAL_ZSR_RATIO, with a minimum of 1. The result
 * is the first that many INTERSTITIAL_SKIPPABLE zones, taken in allZones order.
 */
package ads.adapters

import app.logging.LoggerHolder
import ads.mediation.MaioZone
import ads.mediation.RewardType
import com.talderix.MonetizeException

class PreloadAdUnitsProvider(private val adMob: AbstractAdMob) : () -> MutableList<MaioZone> {

    override fun invoke(): MutableList<MaioZone> {
        val ratioText = adMob.adConfig.getString(AbstractAdMob.INTERSTITIAL_ZSR_RATIO)
        // For example, " 2:30,3:70 " gives cells 2:30 and 3:70 with counts 2 and 3, so
        // preloadCount is 3. An empty string, or cells without a colon, yield no counts and
        // default to 1.
        var preloadCount = ratioText.trim().removePrefix(",").removeSuffix(",").split(",").mapNotNull CELL@{
            val part = it.trim().removePrefix(":").removeSuffix(":").split(":")
            if (part.size <= 1) {
                return@CELL null
            }
            val count = part[0].toIntOrNull()
            if (count != null) {
                return@CELL count
            }
            // A cell that has a colon but a non-numeric first part is reported and skipped, rather
            // than failing the whole parse.
            val exception = MonetizeException("getInt can't parse: $ratioText")
            LoggerHolder.logger?.report(exception)
            null
        }.maxOrNull() ?: 1
        // Guards against 0 or negative counts; without it the size check below would never match
        // and every skippable zone would be taken.
        if (preloadCount < 1) {
            preloadCount = 1
        }
        val adUnits = mutableListOf<MaioZone>()
        for (adUnit in adMob.adConfig.allZones) {
            if (adUnit.adType != RewardType.INTERSTITIAL_SKIPPABLE) {
                continue
            }
            adUnits.add(adUnit)
            // The check comes after add, so fewer than preloadCount zones are returned if allZones
            // runs out first.
            if (adUnits.size == preloadCount) {
                break
            }
        }
        adMob.logInfo("preLoadAdUnits: ${adUnits.size} $adUnits")
        return adUnits
    }
}
