package app.context

/**
 * コルーチンのコンテキスト
 */
interface CoroutineContext {

    /**
     * コンテキストの要素タイプのマーカーキー
     */
    interface Key<E : Element>

    /**
     * 要素
     */
    interface Element : CoroutineContext {

        /**
         * Identity of this element within a context. get returns this element only when the
         * requested key equals this one, and minusKey turns it into EmptyContext on a match. plus
         * folds the right side through CombineAccumulator, so adding an element whose key is
         * already present replaces the old one rather than keeping both. A lone element therefore
         * behaves as a one-entry context.
         */
        val key: Key<*>

        /**
         * 指定したキーの要素を取得します。存在しない場合はnull。
         *
         * @param key 要素のキー
         *
         * @return 指定したキーの要素または存在しない場合はnull
         */
        @Suppress("UNCHECKED_CAST")
        override operator fun <E: Element> get(key: Key<E>): E? =
            if (this.key == key) this as E else null

        // [CoroutineContext.fold]
        override fun <R> fold(initial: R, operation: (acc: R, Element) -> R): R =
            operation(initial, this)

        /**
         * このコンテキストに[context]を結合した新しい`CoroutineContext`を返します。
         *
         * [CoroutineContext.plus]の動作を参照してください。
         *
         * @return コンテキストを結合した新しいコンテキスト
         */
        public override operator fun plus(context: CoroutineContext): CoroutineContext =
            if (context === EmptyContext) this
            else context.fold(this, CombineAccumulator)

        /**
         * このコンテキストから[Element]を削除した新しいコンテキストを返します。
         *
         * [CoroutineContext.minusKey]の動作を参照してください。
         *
         * @return 指定した[Key]が削除された新しいコンテキスト
         * @see CoroutineContext.minusKey
         */
        override fun minusKey(key: Key<*>): CoroutineContext =
            if (this.key == key) EmptyContext else this

    }

    /**
     * 指定した [key] のコンテキスト要素を取得します。見つからなかった場合はnull
     * @param key 要素のキー
     * @return 指定した[key]の[Element]、見つからなかった場合はnull
     */
    operator fun <E : Element> get(key: Key<E>): E?

    /**
     * このコンテキストの全要素をこのコンテキストの始まりから[operation]を適用し合成します。
     *
     * @param initial 初期アキュムレータ
     * @param operation このコンテキストのエレメント(要素)に適用する関数
     * @return 結果
     */
    fun <R> fold(initial: R, operation: (acc: R, Element) -> R): R

    /**
     * このコンテキストと[context]のオペランドを結合した新しいコンテキストを返します。
     * この[plus][CoroutineContext.plus]演算子は[Element]のセットをグループ化し、右辺が優先されます。
     * "+"のように動作します。
     *
     * ```
     * (element1 + element2) + (element2' + element3) == (element1 + element2') + element3
     * ```
     */
    operator fun plus(context: CoroutineContext): CoroutineContext

    /**
     * このコンテキストから[Element]を削除した新しいコンテキストを返します。
     * 存在しない場合は何もしない
     * @param key 削除する要素の[Key]
     * @return 指定した[key]が削除された新しいコンテキスト
     */
    fun minusKey(key: Key<*>): CoroutineContext
}
