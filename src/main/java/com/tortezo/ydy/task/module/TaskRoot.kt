/*
 * Builds the global YDY object that scripts see. notify and callback forward events from JS to the
 * app's EventBus. The env, db, http and io submodules are then hung off the same object before it
 * is registered on the runtime.
 */
package com.tortezo.ydy.task.module

import com.tortezo.ydy.task.JSTask
import com.tortezo.ydy.task.JSTaskUtils
import com.tortezo.ydy.utils.EventBus
import com.tortezo.ydy.utils.EventType
import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Function
import com.eclipsesource.v8.V8Object

internal fun JSTask.Companion.createTaskRoot(env: JSTask.V8Env) {
    val ydy = V8Object(env.v8)

    ydy.add("notify", V8Function(env.v8) { receiver, parameters ->
        if (parameters.length() < 1) {
            throw RuntimeException("invalid parameters!")
        }
        val event = parameters[0].toString()
        val data = if (parameters.length() > 1) {
            JSTaskUtils.fromJSValue(parameters[1])
        }else{
            null
        }

        EventBus.postNotify(EventType.NOTIFY,event,env.appInfo.id,data)
        return@V8Function V8.getUndefined()
    })

    ydy.add("callback", V8Function(env.v8) { receiver, parameters ->
        if (parameters.length() < 1) {
            throw RuntimeException("invalid parameters!")
        }
        val event = parameters[0].toString()
        val data = if (parameters.length() > 1) {
            JSTaskUtils.fromJSValue(parameters[1])
        }else{
            null
        }

        EventBus.postNotify(EventType.CALLBACK,event,env.appInfo.id,data)
        return@V8Function V8.getUndefined()
    })

    // Submodules are attached before the object is registered as a global, so YDY is already
    // complete once added to the runtime.
    createTaskEnv(env, ydy)
    createTaskDB(env, ydy)
    createTaskHttp(env, ydy)
    createTaskIO(env, ydy)

    env.v8.add("YDY", ydy)
}
