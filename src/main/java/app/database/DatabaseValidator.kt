/*
 * Base type for checks that pass or fail an Android SQLiteDatabase.
 */
package app.database

import android.database.sqlite.SQLiteDatabase

abstract class DatabaseValidator {
    abstract fun validate(db: SQLiteDatabase): Boolean
}
