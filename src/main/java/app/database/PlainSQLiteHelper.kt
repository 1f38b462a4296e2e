/*
 * Opens or rebuilds an unencrypted SQLite database entirely during construction. The init block
 * first probes the file: an unopenable file counts as absent, a version below 1 is deleted, a
 * matching version is kept, and any other version is handed to the DbMigrator, which deletes the
 * file if migration fails. If a usable database remains, the table and index are created only when
 * the table is missing. Otherwise a fresh file is created, stamped with databaseVersion and given
 * the table and index. onCreate and onUpgrade are empty because this flow replaces them.
 */
package app.database

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import app.log.LogLevel
import app.logging.LoggerHolder
import app.sqlitedb.DbMigrator
import java.io.File

internal class PlainSQLiteHelper(
    context: Context,
    databaseName: String,
    databaseVersion: Int,
    migrator: DbMigrator,
    tableName: String,
    createTableSql: String,
    createIndexSql: String,
) : SQLiteOpenHelper(context, databaseName, null, databaseVersion) {
    init {
        val databasePath = context.getDatabasePath(databaseName).absolutePath
        var dbExists = false
        run {
            val dbFile = File(databasePath)
            logInfo("$databasePath checkDataBaseExists() file exists:${dbFile.exists()}")
            var checkDB: SQLiteDatabase? = null
            try {
                checkDB = try {
                    // Flags 0 opens read-write without the create flag, so a missing file throws
                    // and is treated as no database.
                    SQLiteDatabase.openDatabase(databasePath, null, 0)
                } catch (e: SQLiteException) {
                    logInfo("$databasePath checkDataBaseExists() $e")
                    null
                }
                logInfo("$databasePath checkDataBaseExists() checkDB instance:$checkDB")
                if (checkDB == null) { // db could not be opened.
                    logInfo("$databasePath checkDataBaseExists() db does NOT exist.")
                } else {
                    val ver = checkDB.version
                    logInfo("$databasePath checkDataBaseExists() check ver:$ver")
                    // A version of 0, for example a file whose version was never set, is not
                    // trusted; dbExists stays false so an empty database is built below.
                    if (ver < 1) { // invalid version, the file is deleted.
                        val exist = dbFile.exists()
                        val deleteResult = if (exist) dbFile.delete() else false
                        val errMessage = "$databasePath checkDataBaseExists() exist:$exist ver:$ver was deleted:$deleteResult"
                        LoggerHolder.logger?.log(LogLevel.ERROR, "SQLiteEngine", errMessage)
                        LoggerHolder.logger?.report(SQLiteException(errMessage))
                    } else if (ver == databaseVersion) { // Latest DB
                        logInfo("$databasePath checkDataBaseExists() already has the latest version. ver:$ver")
                        dbExists = true
                    } else { // DB Update is needed.
                        logInfo("$databasePath checkDataBaseExists() db needs to be updated. ver:$ver->$databaseVersion")
                        // Covers both older and newer versions; false deletes the file and sends
                        // the flow to the empty-db path.
                        dbExists = migrator.migrate(checkDB, ver, databaseVersion)
                        if (!dbExists) dbFile.delete()
                    }
                }
            } finally {
                // The probe handle is closed before either branch below reopens the file.
                checkDB?.close()
            }
        }
        logInfo("$databasePath createDBandTable() db exists:$dbExists")
        if (dbExists) { // DB exists, create the table if it is missing
            run {
                var cursor: Cursor? = null
                try {
                    val db = SQLiteDatabase.openDatabase(databasePath, null, 0)
                    // Counts tables named tableName in the schema; the single result row holds 0
                    // when the table is absent.
                    cursor = db.rawQuery(
                        "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name=?",
                        arrayOf(tableName)
                    )
                    cursor.moveToFirst()
                    val tableMissing = "0" == cursor.getString(0)
                    val ver = db.version
                    logInfo("$databasePath createDBandTable() table exist:${!tableMissing} current ver:$ver")
                    if (tableMissing) { // create table
                        logInfo("$databasePath createDBandTable() create table execSQL is [$createTableSql]")
                        db.execSQL(createTableSql)
                        // The index is created only together with a new table, never for a table
                        // that already exists.
                        db.execSQL(createIndexSql)
                    }
                    db.close()
                } finally {
                    cursor?.close()
                }
            }
        } else { // No usable DB, make an empty one
            logInfo("$databasePath createDBandTable() make an empty db.")
            // Lets SQLiteOpenHelper create the file, which the flags-0 open below could not do on
            // its own.
            getReadableDatabase()
            val db: SQLiteDatabase = SQLiteDatabase.openDatabase(databasePath, null, 0)
            logInfo("$databasePath createDBandTable() set db ver:$databaseVersion")
            // Stamping the version makes the next construction take the ver == databaseVersion
            // branch instead of deleting or migrating.
            db.version = databaseVersion
            logInfo("$databasePath createDBandTable() create table execSQL is [$createTableSql]")
            db.execSQL(createTableSql)
            db.execSQL(createIndexSql)
            db.close()
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        // Table creation is done in the constructor.
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Migration is done in the constructor.
    }

    /**
     * Nothing is logged while LoggerHolder.logger is null.
     */
    private fun logInfo(message: String) {
        LoggerHolder.logger?.log(LogLevel.INFO, "SQLiteEngine", message)
    }
}
