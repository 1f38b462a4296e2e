// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth, not served here): one
// local account on this device. Signing in through the sign-in intent's result signs it in and
// remembers it; silent sign-in succeeds only while it is signed in; sign-out forgets it.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task

/**
 * Carries only an id here; the SDK's account also has an email, a display name and granted scopes.
 */
class GoogleSignInAccount internal constructor(val id: String)

class GoogleSignInOptions private constructor(val scopes: Set<Scope>) {
    class Builder(options: GoogleSignInOptions) {
        private val scopes = LinkedHashSet(options.scopes)
        fun requestScopes(scope: Scope, vararg more: Scope) = apply { scopes.add(scope); scopes.addAll(more) }
        fun build() = GoogleSignInOptions(scopes)
    }

    companion object {
        @JvmField
        val DEFAULT_GAMES_SIGN_IN = GoogleSignInOptions(setOf(Scope("https://www.googleapis.com/auth/games_lite")))
    }
}

class GoogleSignInClient internal constructor(private val context: Context, private val options: GoogleSignInOptions) {
    /**
     * The intent is aimed at the app's own package here, unlike the SDK's, which opens the Play
     * services sign-in screen.
     */
    val signInIntent: Intent
        get() = Intent(ACTION_SIGN_IN).setPackage(context.packageName)
            .putExtra(EXTRA_SCOPES, options.scopes.map { it.scopeUri }.toTypedArray())

    fun silentSignIn(): Task<GoogleSignInAccount> =
        GoogleSignIn.getLastSignedInAccount(context)?.let { Task.forResult(it) }
            ?: Task.forException(ApiException(CommonStatusCodes.SIGN_IN_REQUIRED))

    fun signOut(): Task<Void?> {
        GoogleSignIn.store(context).edit().clear().commit()
        return Task.forResult(null)
    }

    internal companion object {
        const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
        const val EXTRA_SCOPES = "scopes"
    }
}

object GoogleSignIn {
    private const val LOCAL_ID = "local-player"

    internal fun store(context: Context) = context.getSharedPreferences("gms_local_account", Context.MODE_PRIVATE)

    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient(activity, options)

    @JvmStatic
    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? {
        store(context).getStringSet("scopes", null) ?: return null
        return GoogleSignInAccount(LOCAL_ID)
    }

    /** The answer of the sign-in screen: a result carrying the request signs the local account in. */
    @JvmStatic
    fun getSignedInAccountFromIntent(context: Context, data: Intent?): Task<GoogleSignInAccount> {
        val scopes = data?.getStringArrayExtra(GoogleSignInClient.EXTRA_SCOPES)
            ?: return Task.forException(ApiException(CommonStatusCodes.SIGN_IN_CANCELLED))
        store(context).edit().putStringSet("scopes", scopes.toSet()).commit()
        return Task.forResult(getLastSignedInAccount(context)!!)
    }
}
