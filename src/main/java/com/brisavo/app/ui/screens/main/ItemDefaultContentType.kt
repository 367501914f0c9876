package com.brisavo.app.ui.screens.main

/**
 * Default content type for list items: every item gets a null content type.
 */
object ItemDefaultContentType : (Any?) -> Nothing? {
    /**
     * Every item gets null, so all items fall into one shared content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
