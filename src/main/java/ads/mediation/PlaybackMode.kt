/*
 * Names two playback modes: single, or waterfall.
 */
package ads.mediation

internal enum class PlaybackMode {
    SINGLE,
    WATER_FALL
}
