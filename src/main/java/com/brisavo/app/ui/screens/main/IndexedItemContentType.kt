/*
 * Turns an item-based content-type function into an index-based one by reading items[index].
 */
package com.brisavo.app.ui.screens.main

class IndexedItemContentType(
        private val contentType: (Any?) -> Any?,
        private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }
}
