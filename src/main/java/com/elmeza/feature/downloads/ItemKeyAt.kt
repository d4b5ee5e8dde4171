package com.elmeza.feature.downloads

/** `(Int) -> Any` resolving the key of the item at the given index. */
internal class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when index lies outside items; key receives the element
     * itself.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
