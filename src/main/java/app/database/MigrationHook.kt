package app.database

import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteDatabaseHook

internal class MigrationHook(
    private val helper: SqlCipherHelper,
    private val tag: String,
) : SQLiteDatabaseHook {
    override fun preKey(database: SQLiteDatabase) {
    }

    override fun postKey(database: SQLiteDatabase) {
        try {
            val start = System.nanoTime()
            val cursor = database.query("PRAGMA cipher_migrate", arrayOf<String>())
            // Logged as empty when the query gives no cursor.
            var result = ""
            if (cursor != null) {
                cursor.moveToFirst()
                result = cursor.getString(0)
                cursor.close()
            }
            val end = System.nanoTime()
            // Integer division truncates, so 2,500,000 ns logs as 2ms.
            val time = (end - start) / 1000000
            helper.logInfo("$tag postKey() 'PRAGMA cipher_migrate' result:$result END:${time}ms")
        } catch (e: Exception) {
            helper.logError("$tag checkDataBaseExists() postKey() 'PRAGMA cipher_migrate' $e")
        }
    }
}
