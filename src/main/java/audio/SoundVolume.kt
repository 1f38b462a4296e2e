package audio

/** Sound-effect volume steps. */
enum class SoundVolume(val value: Float) {
    ZERO(0f),
    LOW(0.3f),
    MID(0.6f),
    HIGH(1f)
}
