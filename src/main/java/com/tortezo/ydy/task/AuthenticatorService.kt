/*
 * Sets up a sync account and gives the system the authenticator binder. createSyncAccount must run
 * before anything reads mAccount. onBind relies on onCreate having created mAuthenticator.
 */
package com.tortezo.ydy.task

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.tortezo.ydy.app
import com.tortezo.ydy.utils.debugLog

private const val ACCOUNT = "sync"

/**
 * 账户验证服务
 */
class AuthenticatorService : Service() {
    private lateinit var mAuthenticator: Authenticator

    companion object {
        private lateinit var mAccount: Account

        /**
         * 创建同步账户
         */
        fun createSyncAccount(context: Context) {
            val accountManager = context.getSystemService(ACCOUNT_SERVICE) as AccountManager
            val accountType = app.packageName
            val newAccount = Account(ACCOUNT, accountType)
            // A false result, for example when the account already exists, is only logged. The
            // account is still stored and passed to SyncService either way.
            if (!accountManager.addAccountExplicitly(newAccount, null, null)) {
                debugLog("createSyncAccount: account exist!")
            }
            mAccount = newAccount
            SyncService.initSyncSetting(mAccount)
        }
    }

    override fun onCreate() {
        mAuthenticator = Authenticator(this)
    }

    override fun onBind(intent: Intent?): IBinder {
        return mAuthenticator.iBinder
    }
}
