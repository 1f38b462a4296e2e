/*
 * Interceptor element, stored under the companion Key, that can wrap a Continuation and is told
 * when a wrapped one is released; CombineAccumulator keeps it outermost.
 */
package app.context

import kotlin.coroutines.Continuation

/**
 * コルーチンのインターセプタ
 */
interface ContinuationInterceptor : CoroutineContext.Element {
    /**
     * コルーチンの[ContinuationInterceptor]をかぶせるキー
     */
    companion object Key : CoroutineContext.Key<ContinuationInterceptor> {
        const val DEFAULT_PRIORITY = 0
    }

    /**
     * コルーチンのインターセプト
     */
    fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T>
    /**
     * 解放された場合に通知します
     */
    fun releaseContinuation(continuation: Continuation<*>)
}
