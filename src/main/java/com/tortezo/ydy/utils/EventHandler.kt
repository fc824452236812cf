/*
 * Callback contract that EventBus invokes on the main thread for each delivered event.
 */
package com.tortezo.ydy.utils

interface EventHandler {
    fun onEvent(eventType: EventType, eventName: String, data: Any?)
}
