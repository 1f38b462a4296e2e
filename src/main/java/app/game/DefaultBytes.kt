package app.game

/**
 * Board layout bytes for a plain 9x9 puzzle, which the puzzle database does not store.
 */
object DefaultBytes {
    /** Region id of each cell: the 3x3 boxes, numbered 0 to 8 row by row. */
    val REGIONS = ByteArray(81) { (it / 27 * 3 + it % 9 / 3).toByte() }

    /** No note groups. */
    val NOTES = ByteArray(81)
}
