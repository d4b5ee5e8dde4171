package com.elmeza.feature.downloads

/** `(Int) -> Any?` resolving the content type of the item at the given index. */
internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index lies outside items; contentType receives the
     * element itself.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
