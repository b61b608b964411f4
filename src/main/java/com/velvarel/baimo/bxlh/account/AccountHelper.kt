/*
 * Creates the app's one account and turns on periodic, automatic sync for it under AUTHORITY.
 */
package com.velvarel.baimo.bxlh.account

import android.accounts.Account
import android.accounts.AccountManager
import android.content.ContentResolver
import android.content.Context
import android.os.Bundle

/**
 * Adds the app's account and lets the system sync it, which keeps the process alive.
 */
object AccountHelper {
    const val ACCOUNT_TYPE = "com.velvarel.baimo.account"
    const val AUTHORITY = "com.velvarel.baimo.account.provider"
    private val account = Account("baimo", ACCOUNT_TYPE)

    fun addAccount(context: Context) {
        val manager = AccountManager.get(context)
        // Adds the account only when none of this type exists, so repeated calls create no
        // duplicates. The account has no password.
        if (manager.getAccountsByType(ACCOUNT_TYPE).isEmpty()) manager.addAccountExplicitly(account, null, Bundle())
    }

    fun autoSync() {
        ContentResolver.setIsSyncable(account, AUTHORITY, 1)
        ContentResolver.setSyncAutomatically(account, AUTHORITY, true)
        // The period is in seconds, so 3600 means one sync an hour.
        ContentResolver.addPeriodicSync(account, AUTHORITY, Bundle(), 3600)
    }
}
