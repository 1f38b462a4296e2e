/*
 * Loads per-page tutorial scripts from a bundled SQLite database into parallel lists that the
 * tutorial screens read by page index. The constructor opens the database on a private
 * single-thread dispatcher and blocks until it is ready, so construction waits for the database to
 * open. Each call to loadTutorialDataAsync clears every list and refills them on that same thread,
 * one entry per row, so index i of every list describes the same page. Callers must await the
 * returned Deferred before reading the lists or lastPage.
 */
package app.game

import android.database.sqlite.SQLiteDatabase
import app.database.DatabaseHelper
import app.graphics.Rect2
import app.log.LogLevel
import app.screen.TimeUtil
import app.sudoku.PendingFlag
import app.sudoku.Toggle
import com.talderix.MyFatalException
import com.talderix.easysudokupro.core.App
import com.talderix.easysudokupro.core.Pref
import com.talderix.firebase.AppLogger
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking

class TutorialData {

	/**
	 * One worker thread is shared by the database open and every load, so loads run one after
	 * another rather than at the same time.
	 */
	private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
	private val database: SQLiteDatabase

	val padding = Rect2()

	/**
	 * Each list below holds one entry per page, in ascending page order, and is replaced wholesale
	 * on every load.
	 */
	val balloonPositions = ArrayList<BalloonPosition>(15)
	val levelTitleIds = ArrayList<Int>(15)
	val nakedCellIndexes = ArrayList<ByteArray>(15)
	val markedCellIndexes1 = ArrayList<ByteArray>(15)
	val markedCellIndexes2 = ArrayList<ByteArray>(15)
	val markedCellIndexes3 = ArrayList<ByteArray>(15)
	val markedCellIndexes4 = ArrayList<ByteArray>(15)
	val pointedCellIndexes = ArrayList<ByteArray>(15)
	val handedCellIndexes = ArrayList<ByteArray>(15)
	val checkedIndexes = ArrayList<Int>(15)
	val checkedNumbers = ArrayList<Int>(15)
	val assignIndexes = ArrayList<ByteArray>(15)
	val assignedNumbers = ArrayList<Int>(15)
	val assignedPendings = ArrayList<ByteArray>(15)
	val nextAbles = ArrayList<Boolean>(15)
	var forceNumLockMode: Toggle? = Toggle.OFF
	val forcePendingModes = ArrayList<PendingFlag?>(15)
	val doAutoPencilmarks = ArrayList<Boolean>(15)
	val undoTimes = ArrayList<Int>(15)
	val numKeyVisibles = ArrayList<Boolean>(15)
	val buttonPencilVisibles = ArrayList<Boolean>(15)
	val buttonNumLockVisibles = ArrayList<Boolean>(15)
	val buttonAutoPencilmarkVisibles = ArrayList<Boolean>(15)
	val buttonCheckMistakeVisibles = ArrayList<Boolean>(15)
	val buttonMarkerVisibles = ArrayList<Boolean>(15)
	val buttonTechniqueHintVisibles = ArrayList<Boolean>(15)


	val boardAbles: ArrayList<Boolean> = ArrayList(15)
	val numKeyAbles: ArrayList<Boolean> = ArrayList(15)
	val buttonPencilAbles: ArrayList<Boolean> = ArrayList(15)
	val buttonNumLockAbles: ArrayList<Boolean> = ArrayList(15)
	val buttonMarkerAbles: ArrayList<Boolean> = ArrayList(15)

	/**
	 * Page index where the tutorial stops; it is -1 while a load is in progress.
	 */
	var lastPage: Int = 0
		private set


	init {
		val prof = System.nanoTime()
		val scope = CoroutineScope(dispatcher)
		val deferredDb: Deferred<SQLiteDatabase> = scope.async {
			val dbHelper: DatabaseHelper = DatabaseHelper(
				App.instance,
				"tutorialData.db",
				1103,
				DATA_ZIP_PATH
			)
			val db = dbHelper.getReadableDatabase() // onCreate, (onUpgrade) is called here
			log("DB path:" + db.path + " version:" + db.version)
			db
		}
		val prof1 = System.nanoTime()
		// The caller's thread waits here for the open to finish, and any failure is rethrown as a
		// fatal exception.
		database = try {
			runBlocking { deferredDb.await() }
		} catch (e: Throwable) {
			throw MyFatalException("TutorialData $e", e)
		}
		val prof2 = System.nanoTime()
		// Nanosecond differences divided by 1000000 give whole milliseconds with truncation, so
		// 2,500,000 ns is logged as 2 ms.
		val profString = " setDbProperty:" + (prof1 - prof) / 1000000L + "ms"
			.toString() + " await:" + (prof2 - prof1) / 1000000L + "ms"
		log(
			"init END:" + TimeUtil.elapsedSince(
				prof,
				1000000L
			) + "ms" + profString
		)
	}


	/**
	 * The lock only covers creating the coroutine, so the clearing and filling below are ordered
	 * by the single-thread dispatcher instead.
	 */
	@Synchronized
	fun loadTutorialDataAsync(ordinalId: Int, skipTo1stPage: Boolean): Deferred<Unit> {
		return CoroutineScope(dispatcher).async {
			balloonPositions.clear()
			levelTitleIds.clear()
			nakedCellIndexes.clear()
			markedCellIndexes1.clear()
			markedCellIndexes2.clear()
			markedCellIndexes3.clear()
			markedCellIndexes4.clear()
			pointedCellIndexes.clear()
			handedCellIndexes.clear()
			checkedIndexes.clear()
			checkedNumbers.clear()
			assignIndexes.clear()
			assignedNumbers.clear()
			assignedPendings.clear()
			nextAbles.clear()
			forcePendingModes.clear()
			doAutoPencilmarks.clear()
			undoTimes.clear()
			numKeyVisibles.clear()
			buttonPencilVisibles.clear()
			buttonNumLockVisibles.clear()
			buttonAutoPencilmarkVisibles.clear()
			buttonCheckMistakeVisibles.clear()
			buttonMarkerVisibles.clear()
			buttonTechniqueHintVisibles.clear()

			boardAbles.clear()
			numKeyAbles.clear()
			buttonPencilAbles.clear()
			buttonNumLockAbles.clear()
			buttonMarkerAbles.clear()
			// With -1 as the starting value, the check after the loop can tell that no page set
			// lastPage.
			lastPage = -1

			// The order of these names fixes the cursor indexes used below: 0 is ordinalId, 1 is
			// page, and so on up to 32.
			val COLUMNS =
				"ordinalId , page , balloonPosition , nakedCellIndexes , markedCellIndexes1 , markedCellIndexes2 , markedCellIndexes3 , markedCellIndexes4 , pointedCellIndexes , handedCellIndexes , checkedIndex , checkedNumber , assignIndex , assignedNumber , assignedPending , nextAble , forceNumLockMode , forcePendingMode , doAutoPencilmark , undoTimes , numKeyVisible , buttonPencilVisible , buttonNumLockVisible , buttonAutoPencilmarkVisible , buttonCheckMistakeVisible , buttonMarkerVisible , buttonTechniqueHintVisible , boardAble , numKeyAble , buttonPencilAble , buttonNumLockAble , buttonMarkerAble , lastPageOfTechHintTutorial"
			val query = String.format(
				"SELECT %s FROM %s WHERE %s = %s ORDER BY %s ASC",
				COLUMNS,
				"tutorial_data_table",
				"ordinalId",
				ordinalId,
				"page"
			)
			val cursor = database.rawQuery(query, null)
			try {
				val c = App.instance
				val resize = c.getResources()
				val packageName = Pref.packageName(c)
				var page: Int
				while (cursor.moveToNext()) {
					page = cursor.getInt(1)
					// The stored integer is used as an enum ordinal, so 0 maps to CENTER and 4
					// maps to BOARD.
					balloonPositions.add(BalloonPosition.entries[cursor.getInt(2)])
					// The string resource name is built from the ordinal id and the page, so
					// ordinalId 3 and page 2 look up app_game_level_ordinal_id3_2.
					levelTitleIds.add(
						resize.getIdentifier(
							"app_game_level_ordinal_id" + ordinalId + "_" + page,
							"string",
							packageName
						)
					)
					nakedCellIndexes.add(cursor.getBlob(3))
					markedCellIndexes1.add(cursor.getBlob(4))
					markedCellIndexes2.add(cursor.getBlob(5))
					markedCellIndexes3.add(cursor.getBlob(6))
					markedCellIndexes4.add(cursor.getBlob(7))
					pointedCellIndexes.add(cursor.getBlob(8))
					handedCellIndexes.add(cursor.getBlob(9))

					checkedIndexes.add(cursor.getInt(10))
					checkedNumbers.add(cursor.getInt(11))
					assignIndexes.add(cursor.getBlob(12))
					assignedNumbers.add(cursor.getInt(13))
					assignedPendings.add(cursor.getBlob(14))
					// Integer flag columns are read as true only when they equal 1, so any other
					// value counts as false.
					nextAbles.add(cursor.getInt(15) == 1)
					val forceNumLockMode1 = cursor.getInt(16)
					// This field is a single value rather than a list, so each row overwrites it;
					// find returns null when no Toggle has the stored value.
					forceNumLockMode =
						Toggle.entries.find { it.value == forceNumLockMode1 }
					val remove =
						cursor.getInt(17)
					// The result is null when no PendingFlag matches the column value.
					forcePendingModes.add(PendingFlag.entries.find { it.value == remove })
					doAutoPencilmarks.add(cursor.getInt(18) == 1)
					undoTimes.add(cursor.getInt(19))
					numKeyVisibles.add(cursor.getInt(20) == 1)

					buttonPencilVisibles.add(cursor.getInt(21) == 1)
					buttonNumLockVisibles.add(cursor.getInt(22) == 1)
					buttonAutoPencilmarkVisibles.add(cursor.getInt(23) == 1)
					buttonCheckMistakeVisibles.add(cursor.getInt(24) == 1)
					buttonMarkerVisibles.add(cursor.getInt(25) == 1)
					buttonTechniqueHintVisibles.add(cursor.getInt(26) == 1)

					boardAbles.add(cursor.getInt(27) == 1)
					numKeyAbles.add(cursor.getInt(28) == 1)
					buttonPencilAbles.add(cursor.getInt(29) == 1)
					buttonNumLockAbles.add(cursor.getInt(30) == 1)
					buttonMarkerAbles.add(cursor.getInt(31) == 1)

					// Example: pages 0, 1 and 2 with flags 0, 1 and 0 give lastPage 1 when
					// skipping, and 2 (the last page read) when not skipping.
					if (skipTo1stPage) {
						// column lastPageOfTechHintTutorial
						if (cursor.getInt(32) == 1) {
							lastPage = page
						}
					} else {
						lastPage = page
					}
				}
				// When no row sets lastPage, the last index is used instead; with no rows at all
				// this is -1.
				if (lastPage == -1) {
					lastPage = levelTitleIds.size - 1
					AppLogger.reportSolo(
						MyFatalException(
							"loadTutorialData ERROR lastPage==0 !! ordinalId:$ordinalId"
						)
					)
				}
			} finally {
				// The cursor is closed even if reading a row throws.
				cursor.close()
			}
		}
	}

	/**
	 * Constant order must match the integers stored in the balloonPosition column.
	 */
	enum class BalloonPosition {
		CENTER, NUM_KEY_HIGH, NUM_KEY, BOARD_WIDE, BOARD
	}

	private fun log(message: String) {
		AppLogger.log2(LogLevel.INFO, "TutorialData", message)
	}

	companion object {

		/**
		 * Relative path handed to DatabaseHelper along with the database file name and version
		 * number.
		 */
		val DATA_ZIP_PATH: String =
			"sqlite" + File.separator + "tutorialData.zip"

		@JvmStatic
        val INSTANCE: TutorialData? = null
	}
}
