@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Continuation bound to [context] that starts [block] with [receiver] on its first resume
 * and hands back the block's result on its second.
 */
internal class TwoReceiverSuspendLambda<R, T>(
    completion: Continuation<T>,
    context: CoroutineContext,
    private val block: suspend R.() -> T,
    private val receiver: R,
) : ContinuationImpl(completion as Continuation<Any?>, context) {
    /**
     * label 0 means the block has not started, 1 means it is running or suspended, 2 means it has
     * finished; any further resume throws.
     */
    private var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? =
        when (label) {
            // The block runs with this continuation, so it sees the context given to the
            // constructor.
            0 -> {
                label = 1
                // A failure passed to the first resume is rethrown here, so the block never runs.
                result.getOrThrow()
                (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, this as Continuation<T>)
            }
            1 -> {
                label = 2
                // The block's outcome, value or exception, is handed back to the completion.
                result.getOrThrow()
            }
            else -> throw IllegalStateException("This coroutine had already completed")
        }
}
