/*
 * Shares one WCDB database handle per file path using a reference count, and runs queries and
 * writes as suspend calls on the IO dispatcher. open either bumps the count of the path's existing
 * entry or opens the file and registers a new entry with count 1. close decrements that count, and
 * at zero it closes the handle and drops the entry. Each instance's read-write lock lets queries
 * overlap with one another, while writes and close run alone.
 */
package com.tortezo.ydy.utils

import android.util.Log
import com.tencent.wcdb.Cursor
import com.tencent.wcdb.database.SQLiteDatabase
import com.tencent.wcdb.database.SQLiteStatement
import java.io.Closeable
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DB private constructor(
    val path: String,
    private val db: SQLiteDatabase,
    private val closeCallback: () -> Unit,
) : Closeable {
    companion object {
        // Open databases by path, shared between callers with a reference count
        private val dbManager = mutableMapOf<String, DBRef>()

        /**
         * Repeated calls for one path return the same DB instance, so each call needs exactly one
         * close: two opens followed by one close leave the count at 1 and the handle open.
         */
        suspend fun open(path: String, key: ByteArray?): DB = withContext(Dispatchers.IO) {
            synchronized(dbManager) {
                val ref = dbManager[path]
                if (ref != null) {
                    ref.referenceCount++
                    debugLog("database ref +1: $path : ${ref.referenceCount}")
                    return@withContext ref.db
                }
                // The lambda passed here logs the path and throws AppError when the library
                // invokes it.
                val db = SQLiteDatabase.openOrCreateDatabase(path, key, null, {
                    Log.e(TAG, "DATABASE ERROR: $path")
                    throw AppError("Open database failed: $path")
                }, 0)
                debugLog("open database: $path")
                // The callback looks the path up again under the same monitor, so a close that
                // arrives after the entry was removed finds nothing and does nothing.
                val closeCallback = {
                    synchronized(dbManager) {
                        val ref = dbManager[path]
                        if (ref != null) {
                            ref.referenceCount--
                            debugLog("database ref -1: $path : ${ref.referenceCount}")
                            if (ref.referenceCount <= 0) {
                                db.close()
                                debugLog("close database: $path")
                                dbManager.remove(path)
                            }
                        }
                    }
                }
                val database = DB(path, db, closeCallback)
                // The entry is stored before the monitor is released, so a concurrent open of the
                // same path reuses this instance instead of opening the file twice.
                dbManager[path] = DBRef(database, 1)
                database
            }
        }
    }

    data class DBRef(
        val db: DB,
        var referenceCount: Int,
    )

    /**
     * Queries take the read side of this lock and writes take the write side, so a write waits for
     * any running queries on this instance.
     */
    private val lock = ReentrantReadWriteLock()

    private fun getColumnsInfo(cursor: Cursor): List<String> = buildList {
        val count = cursor.columnCount
        for (i in 0 until count) {
            add(cursor.getColumnName(i))
        }
    }

    /**
     * Maps each SQLite column type to a Kotlin value (Long, String, ByteArray or Double), and any
     * other type yields null.
     */
    private fun getValue(cursor: Cursor, index: Int): Any? = when (cursor.getType(index)) {
        Cursor.FIELD_TYPE_INTEGER -> if (cursor.isNull(index)) null else cursor.getLong(index)
        Cursor.FIELD_TYPE_STRING -> if (cursor.isNull(index)) null else cursor.getString(index)
        Cursor.FIELD_TYPE_BLOB -> if (cursor.isNull(index)) null else cursor.getBlob(index)
        Cursor.FIELD_TYPE_FLOAT -> if (cursor.isNull(index)) null else cursor.getDouble(index)
        else -> null
    }

    /**
     * Rows are keyed by column name, so when two columns share a name, such as a.id and b.id, only
     * the later one's value is kept.
     */
    private fun getRow(cursor: Cursor, columnInfo: List<String>): Map<String, Any?> = buildMap {
        columnInfo.forEachIndexed { index, colName ->
            this[colName] = getValue(cursor, index)
        }
    }

    suspend fun queryList(sql: String, args: List<Any?> = mutableListOf()) = withContext(Dispatchers.IO) {
        lock.read {
            // Every argument is bound as its toString text, so the number 5 binds as "5".
            db.rawQuery(sql, args.map { it.toString() }.toTypedArray()).use { cursor ->
                buildList {
                    val columnsInfo = getColumnsInfo(cursor)
                    while (cursor.moveToNext()) {
                        add(getRow(cursor, columnsInfo))
                    }
                }
            }
        }
    }

    suspend fun queryFirst(sql: String, args: List<Any?> = mutableListOf()) = withContext(Dispatchers.IO) {
        lock.read {
            db.rawQuery(sql, args.map { it.toString() }.toTypedArray()).use { cursor ->
                val columnInfo = getColumnsInfo(cursor)
                // Only the first row is read, and a query with no rows returns null.
                if (cursor.moveToNext()) getRow(cursor, columnInfo) else null
            }
        }
    }

    suspend fun queryValue(sql: String, args: List<Any?> = mutableListOf()) = withContext(Dispatchers.IO) {
        lock.read {
            // Returns the first column of the first row, or null when there is no row.
            db.rawQuery(sql, args.map { it.toString() }.toTypedArray()).use { cursor ->
                if (cursor.moveToNext()) getValue(cursor, 0) else null
            }
        }
    }

    suspend fun insert(sql: String, args: List<Any?> = mutableListOf()) = withContext(Dispatchers.IO) {
        lock.write {
            // SQLiteStatement has no public constructor taking bind args, so it is built via reflection
            val statementClazz = SQLiteStatement::class.java
            // The constructor is fetched by its exact parameter types and made accessible;
            // executeInsert then returns the new row id.
            val constructor = statementClazz.getDeclaredConstructor(SQLiteDatabase::class.java, String::class.java, Array<Any>::class.java)
            constructor.isAccessible = true
            val statement = constructor.newInstance(db, sql, args.toTypedArray())
            statement.executeInsert()
        }
    }

    suspend fun execute(sql: String, args: List<Any?> = mutableListOf()) = withContext(Dispatchers.IO) {
        lock.write {
            // Unlike the query methods, arguments are passed here as objects rather than converted
            // to text.
            db.execSQL(sql, args.toTypedArray())
        }
    }

    suspend fun deleteOrUpdate(sql: String, args: List<Any?> = mutableListOf()) = withContext(Dispatchers.IO) {
        lock.write {
            // SQLiteStatement has no public constructor taking bind args, so it is built via reflection
            val statementClazz = SQLiteStatement::class.java
            val constructor = statementClazz.getDeclaredConstructor(SQLiteDatabase::class.java, String::class.java, Array<Any>::class.java)
            constructor.isAccessible = true
            val statement = constructor.newInstance(db, sql, args.toTypedArray())
            // Returns the number of rows the statement changed.
            statement.executeUpdateDelete()
        }
    }

    override fun close() {
        debugLog("decrease database ref: $path")
        // Taking the write lock makes close wait until running queries on this instance have
        // finished.
        lock.write {
            closeCallback()
        }
    }
}
