/*
 * A bound service whose binder is an account authenticator that returns null from every operation.
 * The system gets an authenticator for the account type, but the account offers no sign-in,
 * tokens, credentials or settings through it.
 */
package com.velvarel.baimo.bxlh.account

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.app.Service
import android.content.Intent
import android.os.Bundle

/**
 * The authenticator Android needs for AccountHelper's account; it offers nothing beyond the account.
 */
class AuthenticatorService : Service() {
    /**
     * Lazy, so the authenticator is built on the first bind, when the service already has its
     * context, rather than while the service is being constructed.
     */
    private val authenticator by lazy {
        object : AbstractAccountAuthenticator(this) {
            override fun editProperties(r: AccountAuthenticatorResponse?, type: String?): Bundle? = null
            override fun addAccount(r: AccountAuthenticatorResponse?, type: String?, token: String?, features: Array<out String>?, options: Bundle?): Bundle? = null
            override fun confirmCredentials(r: AccountAuthenticatorResponse?, account: Account?, options: Bundle?): Bundle? = null
            override fun getAuthToken(r: AccountAuthenticatorResponse?, account: Account?, token: String?, options: Bundle?): Bundle? = null
            override fun getAuthTokenLabel(token: String?): String? = null
            override fun updateCredentials(r: AccountAuthenticatorResponse?, account: Account?, token: String?, options: Bundle?): Bundle? = null
            override fun hasFeatures(r: AccountAuthenticatorResponse?, account: Account?, features: Array<out String>?): Bundle? = null
        }
    }

    /**
     * Every bind returns the binder of the same authenticator.
     */
    override fun onBind(intent: Intent?) = authenticator.iBinder
}
