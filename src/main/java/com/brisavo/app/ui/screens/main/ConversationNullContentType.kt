/*
 * Content-type function that returns null for every item, whatever it is.
 */
package com.brisavo.app.ui.screens.main

object ConversationNullContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
