// Stand-in for Anko's SQLite helpers (org.jetbrains.anko:anko-sqlite is not served here): only the
// members the app calls, doing their work on Android's own SQLiteOpenHelper.
package org.jetbrains.anko.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

abstract class ManagedSQLiteOpenHelper(
    ctx: Context,
    name: String?,
    factory: SQLiteDatabase.CursorFactory? = null,
    version: Int = 1
) : SQLiteOpenHelper(ctx, name, factory, version) {

    /** Runs [f] on the writable database, which stays open for the next call. */
    @Synchronized
    fun <T> use(f: SQLiteDatabase.() -> T): T = writableDatabase.f()
}
