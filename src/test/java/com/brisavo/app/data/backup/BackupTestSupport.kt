/*
 * Base class that gives each backup test fresh app state. Property initializers and the init block
 * run in textual order: first the context is captured, then a new Drive replacement server is
 * started and installed as the Drive host, then the singletons are reset and a fixed account is
 * activated in the new store. signIn goes through Google sign-in with the options the app asks for
 * and, by default, records the account as linked. awaitUntil waits with a 10-second limit.
 */
package com.brisavo.app.data.backup

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.brisavo.app.awaitTrue
import com.brisavo.app.data.local.LocalStore
import com.brisavo.app.data.sync.GoogleDriveBackupManager
import com.brisavo.app.resetAppSingletons
import com.brisavo.stubs.DriveReplacementServer
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions

/** A fresh app (store and backup manager of this test's context) pointed at a Drive replacement. */
open class BackupTestSupport {
    val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Installed while the object is being built, so every Drive call in the test goes to this
     * server; subclasses stop it.
     */
    val drive = DriveReplacementServer().also { GoogleDriveBackupManager.driveHost = it.url }

    init {
        resetAppSingletons()
        // Runs after the reset, so the store writes to this account's files and not to an earlier
        // test's.
        LocalStore.getInstance(context).setActiveAccount("+15550100123")
    }

    /** Google sign-in as SetupProfileScreen does it, the result carrying [email]. */
    fun signIn(email: String, link: Boolean = true) {
        // Asks for email, profile and both Drive scopes.
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestProfile()
            .requestScopes(GoogleDriveBackupManager.DRIVE_APPDATA_SCOPE, GoogleDriveBackupManager.DRIVE_FILE_SCOPE).build()
        GoogleSignIn.getClient(context, options).signInIntent
        GoogleSignIn.getSignedInAccountFromIntent(Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, email))
        // With link false, the store records no linked account.
        if (link) LocalStore.getInstance(context).setLinkedGoogleAccount(email, "Me", null)
    }

    /**
     * Fails after 10 s with the message "timed out waiting for the condition".
     */
    fun awaitUntil(condition: () -> Boolean) = awaitTrue("the condition", 10, condition)
}
