package com.brisavo.app.ui.screens.main

/**
 * Maps a list index to the content type of the item at that index.
 */
class ItemContentTypeByIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * index must lie within items, or List.get throws. The content type may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
