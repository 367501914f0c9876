/*
 * Maps a list index to the key the supplied function gives that item.
 */
package com.brisavo.app.ui.screens.main

class VaultItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
