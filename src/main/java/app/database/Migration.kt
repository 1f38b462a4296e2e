package app.database

import android.database.sqlite.SQLiteDatabase

/**
 * One schema step, from [fromVersion] to the next version.
 */
abstract class Migration(val fromVersion: Int) {
    abstract fun apply(db: SQLiteDatabase)
}
