/*
 * Kinds of event passed through EventBus.postNotify to each handler's onEvent.
 */
package com.tortezo.ydy.utils

enum class EventType {
    NOTIFY,
    CALLBACK,
    NETWORK_ON,
    NETWORK_OFF,
    REFRESH,
}
