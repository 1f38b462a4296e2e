// Stand-in for SQLCipher for Android (net.sqlcipher.database.SQLiteOpenHelper), handed on to
// Android's SQLiteOpenHelper; the password is taken and not used.
package net.sqlcipher.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase as AndroidDatabase

abstract class SQLiteOpenHelper(context: Context, name: String?, factory: AndroidDatabase.CursorFactory?, version: Int) {

    private val helper = object : android.database.sqlite.SQLiteOpenHelper(context, name, factory, version) {
        override fun onCreate(db: AndroidDatabase) = this@SQLiteOpenHelper.onCreate(SQLiteDatabase(db))
        override fun onUpgrade(db: AndroidDatabase, oldVersion: Int, newVersion: Int) =
            this@SQLiteOpenHelper.onUpgrade(SQLiteDatabase(db), oldVersion, newVersion)
    }

    abstract fun onCreate(db: SQLiteDatabase)

    abstract fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int)

    /**
     * Any password opens the file here, whereas SQLCipher would fail on a password that does not
     * match the file's key.
     */
    fun getReadableDatabase(password: String): SQLiteDatabase = SQLiteDatabase(helper.readableDatabase)

    fun getWritableDatabase(password: String): SQLiteDatabase = SQLiteDatabase(helper.writableDatabase)
}
