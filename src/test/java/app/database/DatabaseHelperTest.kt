/*
 * Tests two SQLite helpers on Robolectric. DatabaseHelper copies a level database out of a zipped
 * asset and copies it again only when the version number changes; the test detects a new copy by
 * overwriting one seed value and checking whether the original returns. PlainSQLiteHelper creates
 * table t and upgrades it through a MigrationList: a version with a matching migration keeps its
 * rows, while a missing step leaves an empty table.
 */
package app.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import app.common.MigrationList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DatabaseHelperTest {
    private val context = RuntimeEnvironment.getApplication() as Context

    /**
     * Opens the level database at the given version and reads GlDC from the row where GlDA is 3.
     */
    private fun seedOf(version: Int): Long = DatabaseHelper(context, "level000.db", version, "sqlite/level000.zip").writableDatabase.use { db ->
        db.rawQuery("SELECT GlDC FROM game_level_data_table WHERE GlDA = 3", null).use { it.moveToFirst(); it.getLong(0) }
    }

    /**
     * Writes at version 1103, the version the test starts with, so this open does not copy the
     * asset again.
     */
    private fun setSeed(seed: Long) = DatabaseHelper(context, "level000.db", 1103, "sqlite/level000.zip").writableDatabase.use { db ->
        db.update("game_level_data_table", ContentValues().apply { put("GlDC", seed) }, "GlDA = 3", null)
    }

    @Test
    fun theAssetIsCopiedOnceAndAgainOnlyWhenTheVersionChanges() {
        // Traced: the asset holds 480000, setSeed stores 1, reopening at 1103 still reads 1, and
        // opening at 1104 copies the asset again, giving 480000.
        assertEquals(480000L, seedOf(1103))
        setSeed(1L)
        assertEquals(1L, seedOf(1103))
        assertEquals(480000L, seedOf(1104))
    }

    private fun helper(version: Int, migrations: Array<Migration>) = PlainSQLiteHelper(
        context, "m.db", version, MigrationList(migrations), "t",
        "create table t (_id integer primary key autoincrement not null, a integer)", "create index a_idx on t (a)"
    ).writableDatabase

    /**
     * The migration starting from version 1 adds column b with default 7.
     */
    private val addB = object : Migration(1) {
        override fun apply(db: SQLiteDatabase) = db.execSQL("alter table t add column b integer default 7")
    }

    @Test
    fun aMigrationKeepsTheRowsAndAMissingStepGivesAnEmptyTable() {
        // Version 1 has no migrations and stores one row with a = 5.
        helper(1, emptyArray()).use { it.execSQL("insert into t (a) values (5)") }
        // Upgrading from 1 to 2 runs addB, so the old row keeps a = 5 and gains b = 7.
        helper(2, arrayOf(addB)).use { db ->
            db.rawQuery("select a, b from t", null).use { c ->
                c.moveToFirst()
                assertEquals(5, c.getInt(0))
                assertEquals(7, c.getInt(1))
            }
            assertEquals(2, db.version)
        }
        // No migration starts from version 2, so opening at version 3 leaves t empty while the
        // version still becomes 3.
        helper(3, arrayOf(addB)).use { db ->
            db.rawQuery("select count(*) from t", null).use { c -> c.moveToFirst(); assertEquals(0, c.getInt(0)) }
            assertEquals(3, db.version)
        }
        // Asking the list to migrate with 2 and 1 when only addB is registered returns false.
        assertFalse(MigrationList(arrayOf(addB)).migrate(SQLiteDatabase.create(null), 2, 1))
    }
}
