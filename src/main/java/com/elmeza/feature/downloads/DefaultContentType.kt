package com.elmeza.feature.downloads

/**
 * Default content type for the history list's `items`: no item carries a
 * content type.
 */
internal object DefaultContentType : (Any?) -> Nothing? {
    /**
     * Always null, so no item is distinguished by content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
