package tracking

/**
 * Tapjoy settings: the SDK key and the placements of the jewel and the life reward.
 */
class Tracker(val sdkKey: String, val jewelPlacement: String, val lifePlacement: String)
