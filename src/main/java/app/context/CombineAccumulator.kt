/*
 * Folds one element into an accumulated context: any earlier element with the same key is dropped,
 * and a ContinuationInterceptor, if present, is moved to the outermost right position, which
 * CombinedContext.get checks first.
 */
package app.context

/**
 * Combines [CoroutineContext] elements when added to a [CoroutineContext].
 * */
object CombineAccumulator : (CoroutineContext, CoroutineContext.Element) -> CoroutineContext {
    override fun invoke(acc: CoroutineContext, element: CoroutineContext.Element): CoroutineContext {
        val removed = acc.minusKey(element.key)
        if (removed === EmptyContext) return element
        val priority = ContinuationInterceptor.DEFAULT_PRIORITY
        val interceptor = removed[ContinuationInterceptor]
        return if (interceptor == null) CombinedContext(removed, element)
        else removed.minusKey(ContinuationInterceptor).let { left->
            when {
                // With only the interceptor left, the new element goes inside it; for example, acc
                // [A, I] plus B gives [B, I], and acc [A, B, I] plus C gives [[A, B, C], I].
                left === EmptyContext -> CombinedContext(element, interceptor)
                else // 左側のコンテキストが空でない場合
                    -> CombinedContext(CombinedContext(left, element), interceptor)
            }
        }
    }
}
