/*
 * Describes one app task: its entry, whether login is needed, and its events.
 */
package com.tortezo.ydy.model

import com.tortezo.ydy.task.JSTask

data class AppTask(
    val entry: String,
    val needLogin: Boolean = false,
    val event: List<JSTask.Event>?
)
