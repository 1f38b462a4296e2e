/*
 * Holds one ad zone's id, reward type and optional name.
 */
package ads.mediation

open class MaioZone(
    val zoneId: String,
    val adType: RewardType,
    val name: String?
) {

    override fun toString(): String {
        return "skippable:" + adType.code + " zone:" + zoneId + " name:" + name
    }
}
