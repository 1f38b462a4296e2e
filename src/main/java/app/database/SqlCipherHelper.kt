/*
 * Opens or rebuilds a SQLCipher-encrypted database entirely during construction, after making sure
 * the SQLCipher native library is loaded. createDBandTable2 probes the file with the password,
 * falling back to an open through MigrationHook. It then deletes, keeps or migrates the file by
 * its version, using a MigrationSet as migrator. A kept database gets the table and optional extra
 * SQL when the table is missing; otherwise an empty database is created, versioned and given them.
 * Failed reopens restart the whole method recursively, bounded by two instance counters.
 */
package app.database

import android.content.Context
import app.migration.MigrationSet
import app.database.SqlCipherNativeLog.NativeLogger
import app.log.LogLevel
import app.logging.LoggerHolder
import app.util.DateFormatter
import app.property.PropertyData.NativeLoadCallback
import java.io.File
import net.sqlcipher.Cursor
import net.sqlcipher.DefaultDatabaseErrorHandler
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteException
import net.sqlcipher.database.SQLiteOpenHelper

internal class SqlCipherHelper(
    context: Context,
    databaseName: String,
    databaseVersion: Int,
    migrationSet: MigrationSet,
    password: String,
    sqlCipherNative: SqlCipherNativeLog,
    tableName: String,
    createTableSql: String,
    createIndexSql: String = "",
    ownership: Int = 0,
) : SQLiteOpenHelper(context, databaseName, null, databaseVersion) {
    /**
     * Counts reopen failures of a kept database; it is never reset, so the limit holds across all
     * recursive calls of one construction.
     */
    private var openRetries = 0
    /**
     * Same bound for the open that follows creating an empty database.
     */
    private var readableRetries = 0

    init {
        // Locking on the shared NativeLogger object keeps helpers built on different threads from
        // loading the library at the same time.
        synchronized(NativeLogger) {
            try {
                // If loading fails, the fallback casts sqlCipherNative to NativeLoadCallback, so
                // the passed object must implement that type too or a ClassCastException is
                // thrown.
                SQLiteDatabase.loadLibs(context)
            } catch (e: Exception) {
                NativeLogger.logError("loadLibs catch Exception ${DateFormatter.stackTrace(e)}")

                NativeLogger.logInfo("try sqlCipherNative.loadLibs1...")
                (sqlCipherNative as NativeLoadCallback).onLibraryLoad("sqlcipher")
            } catch (e: Error) {
                NativeLogger.logError("loadLibs catch Error ${DateFormatter.stackTrace(e)}")

                NativeLogger.logInfo("try sqlCipherNative.loadLibs2...")
                (sqlCipherNative as NativeLoadCallback).onLibraryLoad("sqlcipher")
            }
        }
        // Resolved from the context so it names the same file SQLiteOpenHelper uses for
        // databaseName.
        val databasePath = context.getDatabasePath(databaseName).absolutePath
        // extraCreateTableSql is createIndexSql, or null when it is empty, so it runs after
        // createTableSql for a new table.
        createDBandTable2(
            databasePath,
            databaseVersion,
            migrationSet,
            password,
            tableName,
            createTableSql,
            createIndexSql.ifEmpty { null }
        )
    }

    /**
     * Each call re-runs the full probe, so a retry after a failed open may again delete or migrate
     * the file. A retrying call returns right after its recursive call, so only the innermost call
     * finishes the work.
     */
    private fun createDBandTable2(
        databasePath: String,
        databaseVersion: Int,
        migrationSet: MigrationSet,
        password: String,
        tableName: String,
        createTableSql: String,
        extraCreateTableSql: String?,
    ) {
        var dbExists: Boolean
        run {
            val dbFile = File(databasePath)
            // A missing file skips the probe and leaves dbExists false, sending the flow to the
            // empty-database path.
            val exist = dbFile.exists()
            logInfo("$databasePath checkDataBaseExists() file exists:$exist")
            var checkDB: SQLiteDatabase? = null
            dbExists = false
            if (exist) {
                try {
                    checkDB = try {
                        SQLiteDatabase.openDatabase(databasePath, password, null, 0)
                    } catch (e: SQLiteException) {
                        logInfo("$databasePath checkDataBaseExists() $e")
                        try { // sqlcipher3 to sqlcipher4 migration
                            logInfo("$databasePath SQLiteDatabase.openOrCreateDatabase for migrate sqlcipher3 to 4.")
                            // Reopening with the hook applies cipher_migrate after keying; if this
                            // also throws, checkDB is null.
                            SQLiteDatabase.openOrCreateDatabase(
                                databasePath,
                                password,
                                null,
                                MigrationHook(
                                    helper = this@SqlCipherHelper,
                                    tag = databasePath
                                ),
                                DefaultDatabaseErrorHandler()
                            )
                        } catch (e: Exception) {
                            logInfo("$databasePath checkDataBaseExists() $e")
                            null
                        }
                    }
                    logInfo("$databasePath checkDataBaseExists() checkDB instance:$checkDB")
                    if (checkDB == null) { // db file could not be opened.
                        // The file exists but opens neither way, for example when the password
                        // does not decrypt it, so it is deleted and reported, and a new empty
                        // database replaces it.
                        if (dbFile.exists()) {
                            val msg =
                                "$databasePath checkDataBaseExists() db file exists and delete: ${dbFile.delete()}."
                            logInfo(msg)
                            LoggerHolder.logger?.report(SQLiteException(msg))
                        } else {
                            logInfo("$databasePath checkDataBaseExists() db file does NOT exist.")
                        }
                    } else {
                        val ver = checkDB.version
                        logInfo("$databasePath checkDataBaseExists() check ver:$ver")
                        // A version of 0 is not trusted; the file is deleted and dbExists stays
                        // false.
                        if (ver < 1) { // invalid version, the file is deleted.
                            val exist1 = dbFile.exists()
                            val deleteResult = if (exist1) dbFile.delete() else false
                            val message1 = "$databasePath checkDataBaseExists() exist:$exist1 ver:$ver was deleted:$deleteResult"
                            logError(message1)
                            LoggerHolder.logger?.report(SQLiteException(message1))
                        } else if (ver == databaseVersion) { // Latest DB
                            logInfo("$databasePath checkDataBaseExists() already has the latest version. ver:$ver")
                            dbExists = true
                        } else { // DB Update is needed.
                            // Covers both older and newer versions; a false result from migrate
                            // deletes the file and sends the flow to the empty-db path.
                            logInfo("$databasePath checkDataBaseExists() db needs to be updated. ver:$ver->$databaseVersion")
                            dbExists = migrationSet.migrate(checkDB, ver, databaseVersion)
                            if (!dbExists) dbFile.delete()
                        }
                    }
                } finally {
                    // Closes the probe handle before either branch reopens the file.
                    checkDB?.close()
                }
            }
        }
        logInfo("$databasePath createDBandTable() db exists:$dbExists")
        if (dbExists) { // DB exists, create the table if it is missing
            run {
                var cursor: Cursor? = null
                try {
                    val db: SQLiteDatabase = try {
                        SQLiteDatabase.openDatabase(databasePath, password, null, 0)
                    } catch (e: SQLiteException) {
                        // Trace: openRetries goes from 0 to 11 over eleven failures, each followed
                        // by a recursive retry; the twelfth failure sees 11 > 10 and throws,
                        // keeping the last cause as suppressed.
                        if (openRetries > 10) {
                            SQLiteException("dbExit true but thrown SQLiteException. retry:$openRetries")
                                .apply { addSuppressed(e) }
                                .run { throw this }
                        } else {
                            openRetries++
                            logError("$databasePath createDBandTable() openDatabase A retry:$openRetries ${DateFormatter.stackTrace(e)}")
                            createDBandTable2(
                                databasePath,
                                databaseVersion,
                                migrationSet,
                                password,
                                tableName,
                                createTableSql,
                                extraCreateTableSql
                            )
                            // Without this return the outer call would go on without an open db.
                            return
                        }
                    }
                    cursor = db.rawQuery(
                        "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name=?",
                        arrayOf(tableName)
                    )
                    cursor.moveToFirst()
                    // The query yields one row whose count is the string 0 when no table has that
                    // name.
                    val tableMissing = "0" == cursor.getString(0)
                    val ver = db.version
                    logInfo("$databasePath createDBandTable() table exist:${!tableMissing} current ver:$ver")
                    if (tableMissing) { // create table
                        logInfo("$databasePath createDBandTable() create table execSQL is [$createTableSql]")
                        db.execSQL(createTableSql)
                        // Null when createIndexSql was empty, so nothing extra runs.
                        if (extraCreateTableSql != null) {
                            db.execSQL(extraCreateTableSql)
                        }
                    }
                    db.close()
                } finally {
                    cursor?.close()
                }
            }
        } else { // No usable DB, make an empty one
            logInfo("$databasePath createDBandTable() make an empty db.")
            // Lets SQLiteOpenHelper create the encrypted file with the password, which the flags-0
            // open below cannot do.
            getReadableDatabase(password)
            val db: SQLiteDatabase = try {
                SQLiteDatabase.openDatabase(databasePath, password, null, 0)
            } catch (e: SQLiteException) {
                // Bounded like openRetries: eleven retries, then the twelfth failure throws.
                if (readableRetries > 10) {
                    SQLiteException("openDatabase after getReadableDatabase. retry:$readableRetries")
                        .apply { addSuppressed(e) }.run { throw this }
                } else {
                    readableRetries++
                    logError("$databasePath createDBandTable() openDatabase B retry:$readableRetries ${DateFormatter.stackTrace(e)}")
                    createDBandTable2(
                        databasePath,
                        databaseVersion,
                        migrationSet,
                        password,
                        tableName,
                        createTableSql,
                        extraCreateTableSql
                    )
                    return
                }
            }
            val message = "$databasePath createDBandTable() openDatabase success. retry:$readableRetries"
            logInfo(message)
            // Only a creation that needed retries is reported, with the retry count.
            if (readableRetries > 0) {
                LoggerHolder.logger?.report(SQLiteException(message))
            }
            logInfo("$databasePath createDBandTable() set db ver:$databaseVersion")
            // Stamping the version lets the next construction keep this file through the ver ==
            // databaseVersion branch.
            db.version = databaseVersion
            logInfo("$databasePath createDBandTable() create table execSQL is [$createTableSql]")
            db.execSQL(createTableSql)
            if (extraCreateTableSql != null) {
                db.execSQL(extraCreateTableSql)
            }
            db.close()
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        // Table creation is done in createDBandTable2().
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Migration is done in createDBandTable2().
    }

    /**
     * Public so MigrationHook can log through this helper; nothing is logged while
     * LoggerHolder.logger is null.
     */
    fun logError(message: String) {
        LoggerHolder.logger?.log(LogLevel.ERROR, "SQLCipherEngine", message)
    }

    fun logInfo(message: String) {
        LoggerHolder.logger?.log(LogLevel.INFO, "SQLCipherEngine", message)
    }
}
