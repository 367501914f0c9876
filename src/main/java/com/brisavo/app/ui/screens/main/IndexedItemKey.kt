/*
 * Maps an index to the non-null key computed for items[index].
 */
package com.brisavo.app.ui.screens.main

class IndexedItemKey(
        private val key: (Any?) -> Any,
        private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items.get(index))
    }
}
