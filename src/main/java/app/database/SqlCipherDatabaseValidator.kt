/*
 * Base type for checks that pass or fail a SQLCipher database.
 */
package app.database

import net.sqlcipher.database.SQLiteDatabase

abstract class SqlCipherDatabaseValidator {
    abstract fun validate(db: SQLiteDatabase): Boolean
}
