// Stands in for the IM SDK behind IMHandler: logs what it is asked to do and has no chat/contacts fragments.
package com.tortezo.ydy.im

import android.app.Activity
import android.util.Log
import com.tortezo.ydy.IMHandler

class LogIMHandler : IMHandler {
    var unreadCount = 0

    override fun imInit() {
        Log.i("IM", "init")
    }

    override suspend fun imLogin(force: Boolean) {
        Log.i("IM", "login force=$force")
    }

    override fun imLogout() {
        Log.i("IM", "logout")
    }

    override fun imDestroy() {
        Log.i("IM", "destroy")
    }

    override fun imSendShare(activity: Activity, title: String, url: String) {
        Log.i("IM", "share: $title $url")
    }

    override fun imSendMeeting(activity: Activity, id: String, title: String, time: String, url: String) {
        Log.i("IM", "meeting $id: $title at $time $url")
    }

    override fun imGetUnReadMsgNum(): Int = unreadCount
}
