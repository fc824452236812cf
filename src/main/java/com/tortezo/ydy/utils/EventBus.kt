/*
 * Broadcasts events to registered handlers on the main thread. Handlers are held only through weak
 * references, so registering does not keep them alive. postNotify queues delivery on the main
 * looper, filters by appId when one is given, and skips handlers that were already collected.
 */
package com.tortezo.ydy.utils

import android.os.Handler
import com.tortezo.ydy.app
import java.lang.ref.WeakReference

object EventBus {

    private var mHandler = Handler(app.mainLooper)

    private val mObservers: MutableList<EventObserver> = mutableListOf()

    private data class EventObserver(
        val appId: String,
        val handler: WeakReference<EventHandler>,
    )

    fun addObserver(appId: String, handler: EventHandler) {
        // Duplicates are found by handler equality, so registering the same handler under a second
        // appId keeps the first appId.
        val observer = mObservers.find { it.handler.get() == handler }
        if (observer == null) {
            mObservers.add(EventObserver(appId, WeakReference(handler)))
        }
    }

    // Also drops observers whose handler has already been collected
    fun removeObserver(handler: EventHandler) {
        mObservers.removeAll {
            val registered = it.handler.get()
            registered === handler || registered == null
        }
    }

    fun postNotify(eventType: EventType, eventName: String = "", appId: String? = null, data: Any? = null) {
        mHandler.post {
            // A copy, so a handler may add or remove observers while the event is dispatched.
            mObservers.toList().forEach {
                // A null appId sends the event to every observer.
                if (appId != null && it.appId != appId) {
                    return@forEach
                }
                it.handler.get()?.onEvent(eventType, eventName, data)
            }
        }
    }
}
