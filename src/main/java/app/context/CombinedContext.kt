/*
 * An immutable linked context where each node pairs a newer element with an older left context.
 * Every builder (CombineAccumulator and minusKey) keeps the innermost left an Element and never
 * EmptyContext, and size and equals depend on that.
 */
package app.context

import java.io.Serializable

/**
 * [CoroutineContext.plus]の動作に準拠した`CoroutineContext`の実装。メンバは**left**(左側のコンテキスト)と**element**(要素)の2つ
 * このコンテキストの要素は、それぞれの要素間の合成関係を表す二分木のように配置されます。
 */
class CombinedContext(
    /** 左側のコンテキスト */
    val left: CoroutineContext,
    /** 要素 */
    val element: CoroutineContext.Element,
) : CoroutineContext, Serializable {
    
    /**
     * Walks from the outermost (newest) element down the left chain and returns the first match,
     * so a later element with the same key shadows an earlier one.
     */
    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E?{
        var cur = this
        while(true){
            cur.element[key]?.let { return it }
            val next = cur.left
            if(next !is CombinedContext) return next[key]
            cur = next
        }
    }

    override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R = operation(left.fold(initial, operation), element)

    /**
     * 2つのコンテキストが等しいかどうか。
     *
     * この2つの[CombinedContext]は、サイズが同じで、すべてのkey-element pairが等しい場合に等しい
     */
    override fun equals(other: Any?): Boolean {
        if(this === other) return true
        if(other !is CombinedContext) return false
        // Equal sizes plus every element of this being found in other means both hold the same
        // key-element set, whatever their nesting order.
        if(other.size() != size()) return false
        var cur = this
        while(true){
            // このコンテキストのすべての要素は、othersのコンテキストに含まれている必要がある。
            if(!(other[cur.element.key] == cur.element)) return false
            val next = cur.left
            if(next is CombinedContext){
                cur = next
            }else{
                // `this`の先頭にある最後のコンテキストを、`other`のコンテキストと比較して等式を検査
                next as CoroutineContext.Element
                // The innermost left is cast to Element, which depends on the rule that no node
                // has EmptyContext as its left.
                return other[next.key] == next
            }
        }
    }

    /**
     * コンテキストのサイズで[CombinedContext]のもつCoroutineContextの総数
     */
    fun size(): Int {
        var cur = this
        // Starts at 2 for this node's element plus its non-combined left, then adds one per nested
        // node; for example, [[A, B], C] counts 2, then steps into [A, B] and returns 3.
        var size = 2
        while(true){
            cur = cur.left as? CombinedContext ?: return size
            size++
        }
    }

    /**
     * This sum depends on nesting, so contexts that equals treats as equal but that are built in a
     * different order may hash differently.
     */
    override fun hashCode(): Int = left.hashCode() + element.hashCode()

    override fun plus(context: CoroutineContext): CoroutineContext =
        if (context === EmptyContext) this
        else context.fold(this, CombineAccumulator)

    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
        // A match in the outer element returns left unchanged; otherwise the removal recurses, and
        // an unchanged left returns this same instance so callers can detect no-op removals by
        // identity.
        element[key]?.let{return left}
        val newLeft = left.minusKey(key)
        return when {
            newLeft === left -> this
            newLeft === EmptyContext -> element
            else -> CombinedContext(newLeft, element)
        }
    }

    override fun toString(): String = "[" + fold("") { acc, element ->
        if (acc.isEmpty()) element.toString() else "$acc, $element"
    } + "]"


}
