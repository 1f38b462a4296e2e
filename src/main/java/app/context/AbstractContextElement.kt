package app.context

/**
 * [CoroutineContext.Element]の実装のベースクラス
 */
abstract class AbstractContextElement(override val key: CoroutineContext.Key<*>) : CoroutineContext.Element
