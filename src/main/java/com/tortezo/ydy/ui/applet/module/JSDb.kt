/*
 * Exposes SQL operations to the applet's JavaScript side. Each method reaches the database through
 * the weakly held applet fragment, parses its JSON payload into a SqlQuery, and hands sql and args
 * to the matching database call. The outcome comes back wrapped in a JSResult. When the fragment
 * has already been collected, the method returns an error result before parsing anything, so no
 * query runs.
 */
package com.tortezo.ydy.ui.applet.module

import com.tortezo.ydy.model.AppInfo
import com.tortezo.ydy.ui.applet.AppletFragment
import com.tortezo.ydy.ui.applet.JSErrorResult
import com.tortezo.ydy.ui.applet.JSModuleBase
import com.tortezo.ydy.ui.applet.JSNullResult
import com.tortezo.ydy.ui.applet.JSResult
import com.tortezo.ydy.utils.Serializer

import java.lang.ref.WeakReference

class JSDb(appletFragment: WeakReference<AppletFragment>, appInfo: AppInfo) :
    JSModuleBase(appletFragment, appInfo) {
    suspend fun queryList(data: String): JSResult {
        // get() yields null once the fragment is collected, and the elvis operator then returns
        // the error result from the method.
        val db = appletFragment.get()?.openDB() ?: return JSErrorResult("applet fragment are released!")
        // Destructuring uses SqlQuery's component functions, so a payload such as {"sql":"select *
        // from t where id=?","args":[1]} yields sql and args.
        val (sql, args) = Serializer.fromJson(data, SqlQuery::class.java)
        return JSResult(db.queryList(sql, args))
    }

    suspend fun queryFirst(data: String): JSResult {
        val db = appletFragment.get()?.openDB() ?: return JSErrorResult("applet fragment are released!")
        val (sql, args) = Serializer.fromJson(data, SqlQuery::class.java)
        return JSResult(db.queryFirst(sql, args))
    }

    suspend fun queryValue(data: String): JSResult {
        val db = appletFragment.get()?.openDB() ?: return JSErrorResult("applet fragment are released!")
        val (sql, args) = Serializer.fromJson(data, SqlQuery::class.java)
        return JSResult(db.queryValue(sql, args))
    }

    suspend fun execute(data: String): JSResult {
        val db = appletFragment.get()?.openDB() ?: return JSErrorResult("applet fragment are released!")
        val (sql, args) = Serializer.fromJson(data, SqlQuery::class.java)
        // The database call's own return value is not used, so callers always get a null result on
        // success.
        db.execute(sql, args)
        return JSNullResult()
    }

    suspend fun insert(data: String): JSResult {
        val db = appletFragment.get()?.openDB() ?: return JSErrorResult("applet fragment are released!")
        val (sql, args) = Serializer.fromJson(data, SqlQuery::class.java)
        return JSResult(db.insert(sql, args))
    }

    suspend fun deleteOrUpdate(data: String): JSResult {
        val db = appletFragment.get()?.openDB() ?: return JSErrorResult("applet fragment are released!")
        val (sql, args) = Serializer.fromJson(data, SqlQuery::class.java)
        return JSResult(db.deleteOrUpdate(sql, args))
    }

    /**
     * Payload shape shared by every method in this module.
     */
    data class SqlQuery(val sql: String, val args: List<Any>)

}
