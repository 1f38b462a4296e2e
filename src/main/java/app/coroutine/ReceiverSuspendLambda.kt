/*
 * Runs a receiver-taking suspend block as a hand-built state machine: the first invokeSuspend
 * starts the block with this object as its continuation, and the second passes the block's result
 * on. If the block finishes without suspending, its value is returned from the first call.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl

/**
 * Continuation that starts [block] with [receiver] on its first resume
 * and hands back the block's result on its second.
 */
internal class ReceiverSuspendLambda<R, T>(
    completion: Continuation<T>,
    private val block: suspend R.() -> T,
    private val receiver: R,
) : RestrictedContinuationImpl(completion as Continuation<Any?>) {
    /**
     * 0 means not started, 1 means block running, 2 means done.
     */
    private var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? =
        when (label) {
            0 -> {
                label = 1
                // Rethrows a failure delivered before the block starts.
                result.getOrThrow()
                (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, this as Continuation<T>)
            }
            1 -> {
                label = 2
                result.getOrThrow()
            }
            else -> throw IllegalStateException("This coroutine had already completed")
        }
}
