/*
 * The empty context is a singleton: lookups miss, fold returns the initial value, and plus returns
 * the other operand as it is.
 */
package app.context

import java.io.Serializable

/**
 * 空の[CoroutineContext]
 */
object EmptyContext : CoroutineContext, Serializable {
    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? = null

    override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R = initial

    override fun plus(context: CoroutineContext): CoroutineContext = context

    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext = this

    /**
     * Deserialization resolves to the singleton, so the identity checks against EmptyContext in
     * plus and CombineAccumulator still match after a round trip.
     */
    private fun readResolve(): Any = EmptyContext

    override fun hashCode(): Int = 0

    override fun toString(): String = "EmptyCoroutineContext"
}
