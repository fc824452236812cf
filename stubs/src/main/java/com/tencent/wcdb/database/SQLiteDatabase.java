// Stands in for WCDB's SQLiteDatabase over android.database.sqlite. Plain SQLite has no cipher:
// the key cannot be applied, so databases are opened unencrypted.
package com.tencent.wcdb.database;

import android.database.DatabaseErrorHandler;
import com.tencent.wcdb.Cursor;

public class SQLiteDatabase {
    final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, byte[] key,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler, int flags) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, factory,
                flags | android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY, errorHandler));
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return new Cursor(db.rawQuery(sql, selectionArgs));
    }

    public void execSQL(String sql, Object[] bindArgs) {
        db.execSQL(sql, bindArgs);
    }

    public void close() {
        db.close();
    }
}
