// Stand-in for SQLCipher for Android (net.sqlcipher.database.SQLiteDatabase). SQLCipher's native
// library can't run here, so each database is handed on to android.database.sqlite, which
// Robolectric runs for real: the password is taken and not used (the file is not encrypted).
package net.sqlcipher.database

import android.content.ContentValues
import android.content.Context
import android.database.CursorWrapper
import android.database.DatabaseErrorHandler
import net.sqlcipher.Cursor
import android.database.sqlite.SQLiteDatabase as AndroidDatabase

class SQLiteDatabase internal constructor(private val db: AndroidDatabase) {

    private class CipherCursor(cursor: android.database.Cursor) : CursorWrapper(cursor), Cursor

    var version: Int
        get() = db.version
        set(value) { db.version = value }

    val path: String get() = db.path

    fun rawQuery(sql: String, selectionArgs: Array<String>?): Cursor = CipherCursor(db.rawQuery(sql, selectionArgs))

    fun query(sql: String, args: Array<String>): Cursor = rawQuery(sql, args)

    fun execSQL(sql: String) = db.execSQL(sql)

    fun insert(table: String, nullColumnHack: String?, values: ContentValues): Long = db.insert(table, nullColumnHack, values)

    fun update(table: String, values: ContentValues, whereClause: String?, whereArgs: Array<String>?): Int =
        db.update(table, values, whereClause, whereArgs)

    fun close() = db.close()

    companion object {
        /** SQLCipher loads its native library here; Android's SQLite needs none. */
        @JvmStatic
        fun loadLibs(context: Context) {
        }

        @JvmStatic
        fun openDatabase(path: String, password: String, factory: AndroidDatabase.CursorFactory?, flags: Int): SQLiteDatabase =
            SQLiteDatabase(AndroidDatabase.openDatabase(path, factory, flags))

        @JvmStatic
        fun openOrCreateDatabase(
            path: String,
            password: String,
            factory: AndroidDatabase.CursorFactory?,
            hook: SQLiteDatabaseHook?,
            errorHandler: DatabaseErrorHandler?,
        ): SQLiteDatabase {
            val db = SQLiteDatabase(AndroidDatabase.openDatabase(path, factory, AndroidDatabase.CREATE_IF_NECESSARY, errorHandler))
            hook?.preKey(db)
            hook?.postKey(db)
            return db
        }
    }
}
