/*
 * Gathers facts about the running task, its app, the device, network and login session into one
 * nested map, converts it with JSTaskUtils.toJSValue and attaches it to the parent object as env.
 */
package com.tortezo.ydy.task.module

import com.tortezo.ydy.app
import com.tortezo.ydy.model.Privilege
import com.tortezo.ydy.task.JSTask
import com.tortezo.ydy.task.JSTaskUtils
import com.tortezo.ydy.task.addAny
import com.tortezo.ydy.utils.NetworkUtils
import com.eclipsesource.v8.V8Object

fun JSTask.Companion.createTaskEnv(env: JSTask.V8Env, parent: V8Object) {
    // Values are read once, when this runs, so later login or network changes never reach env;
    // loginExtra holds session extras only for SUPER apps, and every loginSession field is null
    // when nobody is logged in.
    val envInfo = mapOf(
        "appId" to env.appInfo.id,
        "appName" to env.appInfo.name,
        "appVersion" to env.appInfo.version,
        "taskName" to env.runTask.name,
        "event" to env.runTask.event?.toString(),
        "args" to env.runTask.data,
        "callback" to env.runTask.callback,
        "deviceInfo" to mapOf(
            "udid" to app.config.deviceInfo.udid,
            "osType" to app.config.deviceInfo.osType,
            "osVersion" to app.config.deviceInfo.osVersion,
            "appVersion" to app.config.deviceInfo.appVersion,
            "browserVersion" to app.config.deviceInfo.browserVersion,
            "vendor" to app.config.deviceInfo.vendor,
            "model" to app.config.deviceInfo.model,
        ),
        "network" to NetworkUtils.getNetworkInfo(),
        "userAccount" to app.config.loginSession?.account,
        "userName" to app.config.loginSession?.name,
        "isLogin" to (app.config.loginSession != null),
        "loginExtra" to if (env.appInfo.privilege == Privilege.SUPER) app.config.loginSession?.extras else null,
        "ydyServer" to app.config.baseURL,
    )
    val envValue = JSTaskUtils.toJSValue(env.v8, envInfo)
    parent.addAny("env", envValue)
}
