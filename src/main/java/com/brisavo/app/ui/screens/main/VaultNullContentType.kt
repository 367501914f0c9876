/*
 * A content-type function that ignores its item and returns null for every item.
 */
package com.brisavo.app.ui.screens.main

object VaultNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
