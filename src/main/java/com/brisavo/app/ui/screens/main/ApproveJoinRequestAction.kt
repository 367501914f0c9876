/*
 * Wraps approving one join request as a no-argument function that can be handed to a click
 * handler: the view model approves req's user in chatId.
 */
package com.brisavo.app.ui.screens.main

import android.content.Context
import android.widget.Toast
import com.brisavo.app.data.models.GroupMember
import com.brisavo.app.ui.viewmodel.ChatViewModel

class ApproveJoinRequestAction(private val chatViewModel: ChatViewModel, private val chatId: String, private val req: GroupMember, private val context: Context) : () -> Unit {
    override fun invoke() {
        chatViewModel.approveJoinRequest(chatId, req.userId)
        // The toast follows the view-model call directly; nothing here waits for or checks the
        // approval's result.
        Toast.makeText(context, "Approved " + req.name, Toast.LENGTH_SHORT).show()
    }
}
