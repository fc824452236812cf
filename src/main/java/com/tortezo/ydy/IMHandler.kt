/*
 * Declares the contract an instant-messaging integration fulfils: setup, suspending login, logout
 * and teardown, optional contact and chat fragments (null by default), sending shares and
 * meetings, and unread count.
 */
package com.tortezo.ydy

import android.app.Activity

import androidx.fragment.app.Fragment

interface IMHandler {
    fun imInit()
    suspend fun imLogin(force: Boolean = false)
    fun imLogout()
    fun imDestroy()

    fun getContactsFragment(): Fragment? = null
    fun getChatFragment(): Fragment? = null

    fun imSendShare(activity: Activity, title: String, url: String)
    fun imSendMeeting(
        activity: Activity,
        id: String,
        title: String,
        time: String,
        url: String
    )

    fun imGetUnReadMsgNum(): Int
}
