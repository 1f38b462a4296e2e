/*
 * Exposes a GameBoard as an Iterable by returning the board's own iterator on each call.
 */
package wrap

class IterableWrapper(val source: GameBoard) : Iterable<Any?> {
    override fun iterator(): Iterator<Any?> {
        return this.source.iterator()
    }
}
