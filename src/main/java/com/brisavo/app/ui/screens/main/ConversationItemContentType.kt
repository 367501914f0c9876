/*
 * Maps a list index to the content type of the item at that index.
 */
package com.brisavo.app.ui.screens.main

class ConversationItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
