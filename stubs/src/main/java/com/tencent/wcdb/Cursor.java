// Stands in for WCDB's Cursor: wraps the framework SQLite cursor (android.database).
package com.tencent.wcdb;

import android.database.CursorWrapper;

public class Cursor extends CursorWrapper {
    public Cursor(android.database.Cursor cursor) {
        super(cursor);
    }
}
