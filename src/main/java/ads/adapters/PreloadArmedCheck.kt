/*
 * Randomly decides whether preloading is armed. It returns true when PLI_RATIO_CONFIG exceeds
 * nextFloat() scaled into [0, 0.99), so a ratio of 0.99 or more always arms and 0 or less never
 * does.
 */
package ads.adapters

import app.util.DateFormatter

class PreloadArmedCheck(private val adMob: AbstractAdMob) : () -> Boolean {

    override fun invoke(): Boolean {
        val ratio = adMob.adConfig.getFloat(AbstractAdMob.PLI_RATIO_CONFIG)
        val armed = ratio > DateFormatter.random.nextFloat() * 0.99f
        adMob.logInfo("preLoadArmed: $armed <- ratio: $ratio interval: ${adMob.PRE_LOAD_INTERVAL_MINS}min")
        return armed
    }
}
