// Stand-in for TapTap sign-in, a service that can't be had here: a login signs in at once.
package com.taptap.sdk.login

import android.app.Activity

import com.taptap.sdk.kit.internal.callback.TapTapCallback

object TapTapLogin {
    @Volatile internal var account: TapTapAccount? = null

    fun getCurrentTapAccount(): TapTapAccount? = account

    /**
     * Activity is ignored; the SDK shows sign-in from it.
     */
    fun loginWithScopes(activity: Activity, scopes: Array<String>, callback: TapTapCallback<TapTapAccount>) {
        val signedIn = TapTapAccount(scopes.toList())
        account = signedIn
        callback.onSuccess(signedIn)
    }
}

class TapTapAccount(val scopes: List<String>)
