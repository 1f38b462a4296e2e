package app.flags

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Process-wide ad mediation state: the first AdsController of the process decides [enabled] (AdMob
 * mediation instead of the waterfall) once, and later ones follow it.
 */
object AppFlags {
    val initialized = AtomicBoolean(false)

    @Volatile
    var enabled = false

    val startTime = System.currentTimeMillis()
}
