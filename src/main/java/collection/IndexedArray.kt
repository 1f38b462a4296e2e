package collection

/** Fixed items and the index of the current one. */
class IndexedArray<T>(vararg val items: T) {
    var index = 0
}
