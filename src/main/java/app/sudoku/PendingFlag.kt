/*
 * Pending state flag with explicit values NONE = 0 and PENDING1 = 1.
 */
package app.sudoku

enum class PendingFlag(val value: Int) {
    NONE(0),
    PENDING1(1);

    companion object
}
