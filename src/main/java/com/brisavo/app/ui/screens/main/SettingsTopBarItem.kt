/*
 * Shows the shared top bar as a lazy list item with a fixed title.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.brisavo.app.ui.components.BrisavoTopBar

@Composable
internal fun LazyItemScope.SettingsTopBarItem(showScannerDialog: MutableState<Boolean>) {
        // The same state object is handed down to ScannerActions, so the list's owner observes the
        // scanner tap.
        BrisavoTopBar(
                        title = "Settings.",
                        actions = {
                            ScannerActions(showScannerDialog)
                        },
                    )
}
