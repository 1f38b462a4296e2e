package app.common

import android.database.sqlite.SQLiteDatabase
import app.database.Migration
import app.sqlitedb.DbMigrator

/**
 * Runs the steps from oldVersion up to newVersion in one transaction. A missing step or a newer
 * file can't be migrated, and nothing is changed then.
 */
class MigrationList(private val migrations: Array<Migration>) : DbMigrator {
    override fun migrate(db: SQLiteDatabase, oldVersion: Int, newVersion: Int): Boolean {
        val steps = (oldVersion until newVersion).map { v -> migrations.firstOrNull { it.fromVersion == v } ?: return false }
        if (steps.isEmpty()) return false
        db.beginTransaction()
        try {
            steps.forEach { it.apply(db) }
            db.version = newVersion
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return true
    }
}
