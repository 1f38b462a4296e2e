/*
 * Holds action bit flags; hasFlag is true when any bit is shared or the mask equals flags exactly.
 */
package game.services.sync

internal class ActionFlags {

    var flags: Int = 0

    fun hasFlag(bitMask: Int): Boolean {
        return bitMask == flags || bitMask and flags != 0
    }
}
