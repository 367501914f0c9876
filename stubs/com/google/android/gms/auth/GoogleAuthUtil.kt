// Stand-in for Play services' com.google.android.gms.auth.GoogleAuthUtil (not served here): gives an
// OAuth token for the last signed-in account when its sign-in asked for every scope requested; the
// Drive replacement in stubs/ (com.brisavo.stubs.DriveReplacementServer) accepts it.
package com.google.android.gms.auth

import android.accounts.Account
import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignIn

class GoogleAuthException(message: String) : Exception(message)

object GoogleAuthUtil {
    /** [scope] is "oauth2:" followed by space-separated scope URIs. */
    fun getToken(context: Context, account: Account, scope: String): String {
        val prefs = GoogleSignIn.prefs(context)
        if (prefs.getString("email", null) != account.name) throw GoogleAuthException("BadAuthentication: ${account.name} is not signed in")
        val missing = scope.removePrefix("oauth2:").split(' ').filter { it.isNotBlank() } - prefs.getStringSet("scopes", emptySet())!!
        if (missing.isNotEmpty()) throw GoogleAuthException("NeedPermission: $missing")
        return "ya29.stub." + android.util.Base64.encodeToString(account.name.toByteArray(), android.util.Base64.NO_WRAP or android.util.Base64.URL_SAFE)
    }
}
