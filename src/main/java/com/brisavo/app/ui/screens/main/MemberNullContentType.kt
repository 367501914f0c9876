/*
 * Content-type function that ignores its item and always returns null.
 */
package com.brisavo.app.ui.screens.main

object MemberNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
