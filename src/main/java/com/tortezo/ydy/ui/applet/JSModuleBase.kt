/*
 * Abstract base holding a weak fragment reference and the applet's app info.
 */
package com.tortezo.ydy.ui.applet

import com.tortezo.ydy.model.AppInfo

import java.lang.ref.WeakReference

abstract class JSModuleBase(val appletFragment: WeakReference<AppletFragment>, val appInfo: AppInfo)
