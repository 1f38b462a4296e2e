/*
 * Keeps the ad zones in two ordered lists, skippable and not skippable, each with a
 * colon-separated ratio string. The lists are read from three remote config strings, and the
 * constructor's default zones are the fallback. The constructor sets up the fallbacks and the
 * keys' default values, then parses the config once, and fetchZones parses it again after each
 * fetch. Every parse reads the full zone list first, because the two typed lists look up their
 * zone ids in it. Parse errors are logged and reported but do not throw.
 */
package ads.mediation

import android.content.Context
import app.holder.BaseZoneFetcher
import app.holder.ConfigKey
import app.log.LogLevel
import app.logging.LoggerHolder
import com.talderix.MonetizeException

open class ZoneWaterfall(context: Context, url: String?, urlSuffix: String?, user: String?, pass: String?, tagPrefix: String?, val defaultZones: Array<MaioZone>): BaseZoneFetcher(context, "${url}${urlSuffix}", user, pass) {
    val logTag = "${tagPrefix}RatioDelivery"

    private fun logWarn(message: String) {
        LoggerHolder.logger?.log(LogLevel.WARN, logTag, message)
    }

    private fun logInfo(message: String) {
        LoggerHolder.logger?.log(LogLevel.INFO, logTag, message)
    }

    val defaultSkippableZones: Pair<Array<MaioZone>, String>
    val defaultNotSkippableZones: Pair<Array<MaioZone>, String>

    val skipKey: ConfigKey<String>
    val notSkipKey: ConfigKey<String>
    val allDescKey: ConfigKey<String>

    var allZones: Array<MaioZone>
    var skippableZones: Pair<Array<MaioZone>, String>
    var notSkippableZones: Pair<Array<MaioZone>, String>

    init {
        // split the default zones by ad type
        val skippableZs = mutableListOf<MaioZone>()
        val notSkippableZs = mutableListOf<MaioZone>()
        // Each ratio string starts at "1" and gets ":1" per matching zone, so two skippable zones
        // give "1:1:1".
        var isRatio = "1"
        var nsRatio = "1"
        for (z in defaultZones) {
            when (z.adType) {
                RewardType.INTERSTITIAL_SKIPPABLE -> {
                    skippableZs.add(z)
                    isRatio += ":1"
                }
                RewardType.REWARD_NOT_SKIPPABLE -> {
                    notSkippableZs.add(z)
                    nsRatio += ":1"
                }
                else -> LoggerHolder.logger?.report(MonetizeException("not embedded yet. $z <- ${defaultZones}"))
            }
        }
        defaultSkippableZones = Pair(skippableZs.toTypedArray(), isRatio)
        defaultNotSkippableZones = Pair(notSkippableZs.toTypedArray(), nsRatio)
        // default values of the keys, built from the default zones
        var zoneString = ""
        for (z in defaultSkippableZones.first) {
            // Each entry has the "zoneId:ratio," form that parseZones reads, with every ratio set
            // to 1.
            zoneString += "${z.zoneId}:1,"
        }
        skipKey = ConfigKey("IS_Skip", zoneString)
        zoneString = ""
        for (z in defaultNotSkippableZones.first) {
            zoneString += "${z.zoneId}:1,"
        }
        notSkipKey = ConfigKey("IS_NotSkip", zoneString)
        var allDescStrings = ""
        for (z in defaultSkippableZones.first) {
            // ALL_DESC entries use "zoneId:code:name,", which is the layout parseAllZones reads.
            // Skippable zones are marked "o" and the others "x".
            allDescStrings += "${z.zoneId}:o:"
            allDescStrings += "${z.name},"
        }
        for (z in defaultNotSkippableZones.first) {
            allDescStrings += "${z.zoneId}:x:"
            allDescStrings += "${z.name},"
        }
        allDescKey = ConfigKey("ALL_DESC", allDescStrings)

        // allZones must be set before the two parseZones calls, because findZone reads it.
        allZones = parseAllZones()
        skippableZones = parseZones(skipKey)
        notSkippableZones = parseZones(notSkipKey)
        logInfo("init($urlSuffix) [DESC:${allZones.size}] [IS_Skippable:${skippableZones.first.size}] [IS_Not_Skippable:${notSkippableZones.first.size}]")
    }

    fun fetchZones(context: Context, timeout: Long) {
        try {
            fetch(context, timeout) { didFetch, fetched ->
                allZones = parseAllZones()
                skippableZones = parseZones(skipKey)
                notSkippableZones = parseZones(notSkipKey)
                val desc = "didFetch:$didFetch fetched:$fetched [DESC:${allZones.size}] [IS_Skippable:${skippableZones.first.size}] [IS_Not_Skippable:${notSkippableZones.first.size}]"
                if (fetched) {
                    logInfo(desc)
                } else {
                    LoggerHolder.logger?.log(LogLevel.ERROR, logTag, desc)
                }
            }
        } catch (t: Exception) {
            LoggerHolder.logger?.report(t)
        }
    }

    fun firstSkippableZone(): MaioZone {
        // This throws an index exception if the list is empty. That can only happen when the
        // fallback defaults have no zone of this type.
        return skippableZones.first[0]
    }

    fun firstNotSkippableZone(): MaioZone {
        return notSkippableZones.first[0]
    }

    fun findZone(zoneId: String): MaioZone? {
        // This is a linear scan that returns the first zone whose id matches, or null if none
        // does.
        for (z in allZones) {
            if (z.zoneId == zoneId) {
                return z
            }
        }
        return null
    }

    fun parseAllZones(): Array<MaioZone> {
        val zoneString = getString(allDescKey)
        // Commas and colons at either end are stripped and empty entries are skipped. Given
        // "z1:o:Main,z2:x", and if "o" and "x" are RewardType codes, the result is two zones, and
        // z2 has a null name.
        val ts = zoneString.trim().removePrefix(",").removeSuffix(",")
        var err = false
        val zs = mutableListOf<MaioZone>()
        for (zo in ts.split(",")) {
            if (zo.count() > 0) {
                val elem = zo.trim().removePrefix(":").removeSuffix(":").split(":")
                if (elem.isNotEmpty()) {
                    val zoneId = elem[0]
                    // An entry with only an id, or with an unknown type code, is dropped and
                    // flagged. Fields after the third are ignored.
                    if (elem.count() > 1) {
                        val adTypeName = elem[1]
                        val adType = RewardType.values().find { it.code == adTypeName }
                        if (adType != null) {
                            val ztName = if (elem.count() > 2) elem[2] else null
                            zs.add(MaioZone(zoneId, adType, ztName))
                        } else {
                            logWarn("makeAllDescendingZones() invalid AdType: [${zo}] <- [${zoneString}]")
                            err = true
                        }
                    } else {
                        logWarn("makeAllDescendingZones() datum does NOT have AdType: [${zo}] <- [${zoneString}]")
                        err = true
                    }
                }
            }
        }
        // All bad entries together are reported once, not once per entry.
        if (err) {
            LoggerHolder.logger?.report(MonetizeException("makeAllDescendingZones() error [$zoneString]"))
        }
        if (zs.count() == 0) {
            LoggerHolder.logger?.report(MonetizeException("makeAllDescendingZones() zones.size is 0 [$zoneString]"))
            // Returning the defaults keeps allZones from ever ending up empty because of bad or
            // blank config.
            return defaultZones
        }
        val zones = zs.toTypedArray()
        logInfo("makeAllDescendingZones() ${zones.contentDeepToString()}")
        return zones
    }

    // parses "zoneId:ratio" entries, falling back to the default zones when none are found
    fun parseZones(zoneHolder: ConfigKey<String>): Pair<Array<MaioZone>, String> {
        // The key is compared with skipKey to choose both the placeholder ad type and the fallback
        // pair.
        val isSkip = zoneHolder == skipKey
        val zoneString = getString(zoneHolder)
        var err = false
        var ratios = ""
        val ts = zoneString.trim().removePrefix(",").removeSuffix(",")
        val zs = mutableListOf<MaioZone>()
        for (zo in ts.split(",")) {
            if (zo.count() > 0) {
                val allElems = zo.trim().removePrefix(":").removeSuffix(":").split(":")
                val zoneId = allElems[0]
                val zone = findZone(zoneId)
                if (zone != null) {
                    zs.add(zone)
                } else {
                    logWarn("makeZones() getZoneFrom returns null: [${zoneId}]")
                    // An id missing from allZones is still kept, as a placeholder zone with this
                    // key's ad type and no name.
                    val adType = if (isSkip) RewardType.INTERSTITIAL_SKIPPABLE else RewardType.REWARD_NOT_SKIPPABLE
                    zs.add(MaioZone(zoneId, adType, null))
                    err = true
                }
                if (allElems.size > 1) {
                    ratios += allElems[1]
                    ratios += ":"
                } else {
                    logWarn("makeZones() datum does NOT have ratio data: [${zo}]")
                    // A missing ratio counts as 1. For example, "a:3,b" gives the ratio string
                    // "3:1:", with a trailing colon.
                    ratios += 1
                    ratios += ":"
                    err = true
                }
            }
        }
        if (err) {
            LoggerHolder.logger?.report(MonetizeException("makeZones() error [$zoneString]"))
        }
        if (zs.size == 0) {
            LoggerHolder.logger?.report(MonetizeException("makeZones() [${zoneHolder.key}] zones size is 0 [$zoneString]"))
            // The result falls back to the defaults only when no entry could be read at all. A
            // partly bad string keeps whatever entries were read.
            return if (isSkip) defaultSkippableZones else defaultNotSkippableZones
        }
        return Pair(zs.toTypedArray(), ratios)
    }
}
