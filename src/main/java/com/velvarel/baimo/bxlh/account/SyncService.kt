package com.velvarel.baimo.bxlh.account

import android.accounts.Account
import android.app.Service
import android.content.AbstractThreadedSyncAdapter
import android.content.ContentProviderClient
import android.content.Intent
import android.content.SyncResult
import android.os.Bundle

/**
 * The sync adapter for AccountHelper's account: a sync only wakes the process, there is nothing to copy.
 */
class SyncService : Service() {
    private val adapter by lazy {
        object : AbstractThreadedSyncAdapter(applicationContext, true) {
            override fun onPerformSync(account: Account?, extras: Bundle?, authority: String?, provider: ContentProviderClient?, syncResult: SyncResult?) {}
        }
    }

    override fun onBind(intent: Intent?) = adapter.syncAdapterBinder
}
