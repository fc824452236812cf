/*
 * Permission request outcome; YDYActivity passes both fields unchanged to the requester's
 * callback.
 */
package com.tortezo.ydy.ui

class PermissionResult(
    val success: Boolean,
    val lackedPermissions: Array<String>
)
