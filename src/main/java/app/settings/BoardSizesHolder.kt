/*
 * Holds the one process-wide BoardSizes, created on first access to the companion.
 */
package app.settings

class BoardSizesHolder{
    companion object {
        val sizes = BoardSizes()
    }
}
