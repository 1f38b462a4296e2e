package app.sqlitedb

import android.database.sqlite.SQLiteDatabase

/**
 * Brings a database file of another version to the helper's version. False means it can't, and
 * PlainSQLiteHelper then builds an empty database instead.
 */
interface DbMigrator {
    fun migrate(db: SQLiteDatabase, oldVersion: Int, newVersion: Int): Boolean
}
