/*
 * Carries the permission names handed to YDYActivity's permission launcher.
 */
package com.tortezo.ydy.ui

class PermissionRequest(val permissions: Array<String>)
