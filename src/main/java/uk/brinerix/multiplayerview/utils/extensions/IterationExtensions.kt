package uk.brinerix.multiplayerview.utils.extensions

/**
 * Hands each item of the list, with its index, to [onItem], then calls [onFinished]. A null list
 * has no items.
 */
fun <T> iterate(list: List<T>?, onItem: (Int, T) -> Unit, onFinished: () -> Unit) {
    list?.forEachIndexed(onItem)
    onFinished()
}
