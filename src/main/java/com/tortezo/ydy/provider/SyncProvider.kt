/*
 * A ContentProvider that keeps no data: query, getType and insert return null, and delete and
 * update report zero rows.
 */
package com.tortezo.ydy.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

/**
 * The content authority that SyncService's sync adapter is bound to. It stores nothing.
 */
class SyncProvider : ContentProvider() {
    /**
     * Returning true tells the system the provider loaded, so the authority stays available.
     */
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
