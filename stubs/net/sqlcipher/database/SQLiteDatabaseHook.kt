// Stand-in for SQLCipher for Android (net.sqlcipher.database): called around keying a database.
package net.sqlcipher.database

interface SQLiteDatabaseHook {
    fun preKey(database: SQLiteDatabase)
    fun postKey(database: SQLiteDatabase)
}
