package app.context

/**
 * [CoroutineContext.Key]の実装のベースクラス
 *
 * **B** は[CoroutineContext.Element]の継承順の上位のタイプ
 * **E** は別の[AbstractContextKey]を継承しないend要素のタイプ
 */
abstract class AbstractContextKey<out B : CoroutineContext.Element, E : B>(baseKey: CoroutineContext.Key<B>, val safeCast: (CoroutineContext.Element) -> E?) :
    CoroutineContext.Key<E> {
    // 再帰的にtopkeyを使用してtopルートのキー(CoroutineContext.Key<B>)を取得
    val topKey: CoroutineContext.Key<*> =
        if (baseKey is AbstractContextKey<*, *>) baseKey.topKey else baseKey
}
