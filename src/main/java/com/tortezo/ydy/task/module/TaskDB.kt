/*
 * Exposes the app database to scripts running in a V8 env as a "db" object with six query
 * functions. Each function turns its JS arguments into SQL plus bind values through getDBQuery,
 * runs the matching DB call, and converts the result back into a JS value. All six share one
 * database handle.
 */
package com.tortezo.ydy.task.module

import com.tortezo.ydy.model.openAppDB
import com.tortezo.ydy.task.JSTask
import com.tortezo.ydy.task.JSTaskUtils
import com.tortezo.ydy.task.addAny
import com.tortezo.ydy.utils.DB
import com.eclipsesource.v8.JavaCallback
import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Array
import com.eclipsesource.v8.V8Function
import com.eclipsesource.v8.V8Object
import com.eclipsesource.v8.V8Value
import kotlinx.coroutines.runBlocking

/**
 * Throws RuntimeException when there are no arguments or the first one is not a JS string, so the
 * SQL text is always present before any binding happens.
 */
private fun getDBQuery(parameters: V8Array): DBQuery {
    if (parameters.length() < 1) {
        throw RuntimeException("Invalid parameter")
    }
    if (parameters.getType(0) != V8Value.STRING) {
        throw RuntimeException("Invalid parameter")
    }
    val sql = parameters.getString(0)
    val args = mutableListOf<Any?>()
    // Every argument after the SQL becomes a positional bind value, in order; for example ("SELECT
    // * FROM t WHERE a=? AND b=?", 1, "x") yields args [1, "x"], each converted by fromJSValue.
    for (i in 1 until parameters.length()) {
        val value = JSTaskUtils.fromJSValue(parameters[i])
        args.add(value)
    }
    return DBQuery(sql, args)
}

fun JSTask.Companion.createTaskDB(env: JSTask.V8Env, parent: V8Object) {
    val v8 = env.v8
    val dbObj = V8Object(v8)
    // The app database is opened on first use and closed together with the env.
    val dbDelegate = lazy {
        val d = runBlocking {
            DB.openAppDB(env.appInfo.id)
        }
        env.closeableSet.add(d)
        d
    }
    dbObj.add(
        "queryList", V8Function(env.v8, JavaCallback { _, parameters ->
            val query = getDBQuery(parameters)
            // runBlocking holds the calling JS thread until the query completes, so the script
            // gets a synchronous return value rather than a promise.
            val result = runBlocking {
                dbDelegate.value.queryList(query.sql, query.args)
            }
            JSTaskUtils.toJSValue(v8, result)
        })
    )
    dbObj.add(
        "queryFirst", V8Function(env.v8, JavaCallback { _, parameters ->
            val query = getDBQuery(parameters)
            val result = runBlocking {
                dbDelegate.value.queryFirst(query.sql, query.args)
            }
            JSTaskUtils.toJSValue(v8, result)
        })
    )
    dbObj.add(
        "queryValue", V8Function(env.v8, JavaCallback { _, parameters ->
            val query = getDBQuery(parameters)
            val result = runBlocking {
                dbDelegate.value.queryValue(query.sql, query.args)
            }
            JSTaskUtils.toJSValue(v8, result)
        })
    )
    dbObj.add(
        "insert", V8Function(env.v8, JavaCallback { _, parameters ->
            val query = getDBQuery(parameters)
            val result = runBlocking {
                // The result is normalized to Long before conversion, so toJSValue always receives
                // the same numeric type for inserts.
                dbDelegate.value.insert(query.sql, query.args).toLong()
            }
            JSTaskUtils.toJSValue(v8, result)
        })
    )
    dbObj.add(
        "deleteOrUpdate", V8Function(env.v8, JavaCallback { _, parameters ->
            val query = getDBQuery(parameters)
            val result = runBlocking {
                // The result is normalized to Int in the same way.
                dbDelegate.value.deleteOrUpdate(query.sql, query.args).toInt()
            }
            JSTaskUtils.toJSValue(v8, result)
        })
    )
    dbObj.add(
        "execute", V8Function(env.v8, JavaCallback { _, parameters ->
            val query = getDBQuery(parameters)
            runBlocking {
                dbDelegate.value.execute(query.sql, query.args)
            }
            // execute yields no result, so the script receives undefined.
            V8.getUndefined()
        })
    )
    parent.addAny("db", dbObj)
}
