/*
 * Replaces every row of play_data_table with the given cloud containers inside one database
 * transaction. The old rows are deleted, then each container is inserted with a single compiled
 * 25-column statement that is reused for each row. The transaction is marked successful only after
 * every insert has run. On any exception the transaction rolls back, so the old rows remain, and
 * both a non-fatal and a fatal report are sent. run returns true only on commit.
 */
package app.game

import android.database.sqlite.SQLiteStatement
import app.cloudsync.RemoteConfig
import com.talderix.MyException
import com.talderix.firebase.AppLogger

/**
 * playData supplies the database. Rows are inserted in cloudData's order, and an empty list leaves
 * the table empty after a successful commit.
 */
class PlayDataCloudRenewJob(val playData: PlayData,val cloudData: List<RemoteConfig.PlayDataContainer>) {

    // SQLiteStatement (1ステートメントの実行)
    fun run(): Boolean {
        // 正常終了したときだけ false にする
        var oException = true
        val dB = playData.database
        // The delete and every insert share this transaction, so they either all commit or all
        // roll back together.
        dB.beginTransaction()
        // Kept outside the inner try so finally can close the statement. It stays null if the
        // delete or the compile throws.
        var compileStatement: SQLiteStatement?
        compileStatement = null
        try {
            try {
                // A null where clause deletes every row.
                dB.delete("play_data_table", null, null)
                //SQLite4Androidが直接実行できるのは1行まで
                compileStatement =
                    dB.compileStatement("insert into " + "play_data_table" + " (PlDA, PlDB, PlDC, PlDD, PlDE, PlDF, PlDG, PlDH, PlDI, PlDJ, PlDK, PlDL, PlDM, PlDN, PlDO, PlDP, PlDQ" +
                            " , PlDR" +
                            " , PlDS" +
                            " , PlDT" +
                            " , PlDU" +
                            " , PlDV" +
                            " , PlDW" +
                            " , PlDX" +
                            " , PlDY" +
                            ") "
                            + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);")

                // The loop variable shadows the playData property. Inside the loop, playData is a
                // cloud container, not the database owner.
                for(playData in cloudData) {
                    // The same statement is reused for each row. Clearing first stops a value from
                    // the previous row from remaining bound.
                    compileStatement.clearBindings()
                    compileStatement.bindLong(1, playData.typeCode.toLong())
                    compileStatement.bindLong(2, playData.variant.toLong())
                    compileStatement.bindLong(3, playData.index.toLong())
                    compileStatement.bindLong(4, playData.timestamp)
                    compileStatement.bindLong(5, playData.count.toLong())
                    compileStatement.bindLong(6, playData.size.toLong())
                    compileStatement.bindLong(7, playData.lastSeen)
                    compileStatement.bindLong(8, playData.rank.toLong())
                    compileStatement.bindLong(9, playData.score.toLong())
                    compileStatement.bindLong(10, playData.weight.toLong())
                    compileStatement.bindLong(11, playData.group.toLong())
                    // Each nullable blob column is bound as SQL NULL when its value is null.
                    playData.keyData?.let { data ->
                        compileStatement.bindBlob(12, data)
                    } ?: compileStatement.bindNull(12)
                    playData.ivData?.let { data ->
                        compileStatement.bindBlob(13, data)
                    } ?: compileStatement.bindNull(13)
                    playData.tagData?.let { data ->
                        compileStatement.bindBlob(14, data)
                    } ?: compileStatement.bindNull(14)
                    compileStatement.bindLong(15, playData.tagVersion.toLong())
                    compileStatement.bindLong(16, playData.mode.toLong())
                    compileStatement.bindLong(17, playData.flags.toLong())
                    playData.blobData?.let { data ->
                        compileStatement.bindBlob(18, data)
                    } ?: compileStatement.bindNull(18)
                    compileStatement.bindLong(19, playData.sequence.toLong())
                    compileStatement.bindLong(20, playData.startTime)
                    compileStatement.bindLong(21, playData.state.toLong())
                    playData.payloadA?.let { data ->
                        compileStatement.bindBlob(22, data)
                    } ?: compileStatement.bindNull(22)
                    playData.payloadB?.let { data ->
                        compileStatement.bindBlob(23, data)
                    } ?: compileStatement.bindNull(23)
                    playData.payloadC?.let { data ->
                        compileStatement.bindBlob(24, data)
                    } ?: compileStatement.bindNull(24)
                    compileStatement.bindLong(25, playData.checksum.toLong())
                    // Only a thrown exception stops the loop. The row ID that is returned is not
                    // used.
                    compileStatement.executeInsert()
                }
                // Without this call, endTransaction rolls back the delete and every insert.
                dB.setTransactionSuccessful()
                oException = false
            } catch (e: Exception) {
                // The flag stays true, so finally also sends the fatal report.
                AppLogger.reportSolo(e)
                oException = true
            }
        }
        finally {  //Exceptionの有無に関わらず必ず実行される
            // Closed before the transaction ends. A Throwable that is not an Exception skips the
            // catch, but this block still runs, rolls back and reports, and then the Throwable
            // propagates.
            compileStatement?.close()
            // Commits if setTransactionSuccessful was reached, otherwise rolls back.
            dB.endTransaction()
            if(oException) AppLogger.reportFatal(MyException("renewData from cloud Failure!!"))
        }
        return !oException
    }
}
