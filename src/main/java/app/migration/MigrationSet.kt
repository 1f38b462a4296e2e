package app.migration

import net.sqlcipher.database.SQLiteDatabase

/**
 * SqlCipherHelper's migrations. The encrypted property table has had one version only, so no step
 * exists: a file of any other version can't be migrated, and the helper builds it anew.
 */
class MigrationSet {
    fun migrate(db: SQLiteDatabase, oldVersion: Int, newVersion: Int): Boolean = false
}
