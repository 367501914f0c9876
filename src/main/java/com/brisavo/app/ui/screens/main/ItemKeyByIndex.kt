package com.brisavo.app.ui.screens.main

/**
 * Maps a list index to the key of the item at that index.
 */
class ItemKeyByIndex(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * index must lie within items, or List.get throws. Lazy lists require each key to be unique.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
