/*
 * Maps a list index to the content type the given function returns for that item.
 */
package com.brisavo.app.ui.screens.main

class VaultItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
