/*
 * Kinds of ad reward, each tagged with a one-letter code.
 */
package ads.mediation

enum class RewardType(
    val code: String
) {
    REWARD_NOT_SKIPPABLE("x"),
    INTERSTITIAL_SKIPPABLE("o"),
    REWARDED_INTERSTITIAL("r")
}
