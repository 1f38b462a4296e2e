package compensation

/** Amends for a loss the player suffered through a fault of the game. */
class CrashCompensation {
    /** The jewels granted, and the apology (the default one when null). */
    class Info(val jewels: Int, val message: String?)
}
