// Stand-in for Google Play services sign-in (com.google.android.gms.auth.api.signin), which is not
// served here. Only the members the app calls. The sign-in screen's result intent carries the account
// in its extras (EXTRA_EMAIL, EXTRA_DISPLAY_NAME, EXTRA_PHOTO_URL); the account is remembered in
// SharedPreferences as the last signed-in one, with the scopes its sign-in asked for.
package com.google.android.gms.auth.api.signin

import android.accounts.Account
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task

object GoogleSignIn {
    const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    const val EXTRA_EMAIL = "email"
    const val EXTRA_DISPLAY_NAME = "displayName"
    const val EXTRA_PHOTO_URL = "photoUrl"
    private const val SIGN_IN_CANCELLED = 12501

    internal fun prefs(context: Context) = context.getSharedPreferences("gms_signin", Context.MODE_PRIVATE)

    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient(context.applicationContext, options)

    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? {
        val p = prefs(context)
        val email = p.getString("email", null) ?: return null
        return GoogleSignInAccount(email, p.getString("name", null), p.getString("photo", null)?.let(Uri::parse))
    }

    /** The account of a sign-in result; remembered (with the requested scopes) as the last signed-in one. */
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra(EXTRA_EMAIL) ?: return Task(null, ApiException(SIGN_IN_CANCELLED))
        val account = GoogleSignInAccount(email, data.getStringExtra(EXTRA_DISPLAY_NAME), data.getStringExtra(EXTRA_PHOTO_URL)?.let(Uri::parse))
        GoogleSignInClient.pending?.let { (context, scopes) ->
            prefs(context).edit().putString("email", email).putString("name", account.displayName)
                .putString("photo", account.photoUrl?.toString()).putStringSet("scopes", scopes).commit()
        }
        return Task(account, null)
    }
}

class GoogleSignInClient internal constructor(private val context: Context, private val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() {
            pending = context to options.scopes.map { it.scopeUri }.toSet()
            return Intent(GoogleSignIn.ACTION_SIGN_IN).putExtra("scopes", options.scopes.map { it.scopeUri }.toTypedArray())
        }

    internal companion object {
        /** The app and the scopes of the sign-in in progress. */
        var pending: Pair<Context, Set<String>>? = null
    }
}

class GoogleSignInAccount(val email: String?, val displayName: String?, val photoUrl: Uri?) {
    val account: Account? get() = email?.let { Account(it, "com.google") }
}

class GoogleSignInOptions private constructor(internal val scopes: List<Scope>) {
    class Builder(options: GoogleSignInOptions) {
        private val scopes = options.scopes.toMutableList()
        fun requestEmail() = apply { scopes += Scope("email") }
        fun requestProfile() = apply { scopes += Scope("profile") }
        fun requestScopes(scope: Scope, vararg more: Scope) = apply { scopes += scope; scopes += more }
        fun build() = GoogleSignInOptions(scopes.distinctBy { it.scopeUri })
    }

    companion object {
        @JvmField val DEFAULT_SIGN_IN = GoogleSignInOptions(listOf(Scope("openid")))
    }
}
