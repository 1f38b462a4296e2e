package app.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import java.util.zip.ZipInputStream

/**
 * Opens a database shipped zipped in assets. The zip's first entry is copied into the app's
 * database folder on first use, and again when the copy there has another version than
 * [version], so data written into the copy (puzzle rounds) stays until the version changes.
 */
class DatabaseHelper(
    context: Context,
    dbName: String,
    version: Int,
    zipName: String,
) : SQLiteOpenHelper(context, dbName, null, version) {

    init {
        val file = context.getDatabasePath(dbName)
        if (versionOf(file) != version) {
            file.parentFile?.mkdirs()
            val temp = File(file.path + ".tmp")
            ZipInputStream(context.assets.open(zipName)).use { zip ->
                zip.nextEntry ?: throw SQLiteException("$zipName is empty")
                temp.outputStream().use { zip.copyTo(it) }
            }
            listOf("-journal", "-wal", "-shm").forEach { File(file.path + it).delete() }
            if (!temp.renameTo(file)) throw SQLiteException("$dbName could not be written")
        }
    }

    private fun versionOf(file: File): Int {
        if (!file.exists()) return -1
        return try {
            SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS).use { it.version }
        } catch (e: SQLiteException) {
            -1
        }
    }

    /** The tables come from the asset, so a copy without a version only gets one stamped here. */
    override fun onCreate(db: SQLiteDatabase) {
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
}
