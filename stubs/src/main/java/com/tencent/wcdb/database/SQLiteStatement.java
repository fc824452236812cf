// Stands in for WCDB's SQLiteStatement: compiles and binds the SQL on android.database.sqlite.
package com.tencent.wcdb.database;

import android.database.DatabaseUtils;

public final class SQLiteStatement {
    private final SQLiteDatabase db;
    private final String sql;
    /**
     * The arguments are fixed when the statement is made; this stub has none of WCDB's bind or
     * clearBindings methods.
     */
    private final Object[] bindArgs;

    SQLiteStatement(SQLiteDatabase db, String sql, Object[] bindArgs) {
        this.db = db;
        this.sql = sql;
        this.bindArgs = bindArgs;
    }

    private android.database.sqlite.SQLiteStatement compile() {
        android.database.sqlite.SQLiteStatement statement = db.db.compileStatement(sql);
        for (int i = 0; i < bindArgs.length; i++) {
            DatabaseUtils.bindObjectToProgram(statement, i + 1, bindArgs[i]);
        }
        return statement;
    }

    public long executeInsert() {
        try (android.database.sqlite.SQLiteStatement statement = compile()) {
            return statement.executeInsert();
        }
    }

    public int executeUpdateDelete() {
        try (android.database.sqlite.SQLiteStatement statement = compile()) {
            return statement.executeUpdateDelete();
        }
    }
}
