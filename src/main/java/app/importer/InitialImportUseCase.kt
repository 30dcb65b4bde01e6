/*
 * Imports bundled asset data sets into the SQLite database only when they are missing, showing a
 * horizontal progress dialog while it works. start runs doInBackground on the IO dispatcher, which
 * checks element_info for each eid, imports the missing assets through XmlImporter and posts
 * progress to the main thread. A toast shows the returned message, and the dialog is dismissed in
 * finally. onComplete runs only if no exception escapes.
 */
package app.importer

import android.app.ProgressDialog
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.widget.Toast
import app.db.ImportException
import app.db.LearningDao
import app.db.XmlImporter
import app.global.AppLog
import app.progress.ProgressHelper
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class InitialImportUseCase(
    private val context: Context,
    private val database: SQLiteDatabase
) {

    /**
     * Created on first use; publishProgress shows it and start's finally dismisses it.
     */
    private val progressHelper by lazy { ProgressHelper(context) }

    suspend fun start(onComplete: () -> Unit) {
        try {
            val result = withContext(Dispatchers.IO){
                doInBackground()
            }
            // doInBackground returns null when nothing was missing or an import failed, so no
            // toast appears then.
            result?.let { Toast.makeText(context, it, Toast.LENGTH_LONG).show() }
        } finally {
            progressHelper.dismiss()
        }
        onComplete()
    }

    private suspend fun publishProgress(progress: Int, total: Int){
        withContext(Dispatchers.Main){
            progressHelper.show("問題集の準備中です...") {
                it.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            }
            // The dialog's max is the count of missing sets, e.g. 2 when neither 101 nor 102
            // exists, so progress goes 0, 1, 2.
            progressHelper.dialog?.max = total
            progressHelper.dialog?.progress = progress
        }
    }

    private suspend fun doInBackground(): String? {
        val importEidAssetFilenames = HashMap<Int, String>().apply {
            put(
                101,
                "db/eid101_univ_level1.pssdb7x"
            )

            put(
                102,
                "db/eid102_univ_level2.pssdb7x"
            )
        }

        // only import the element sets that are not in the database yet
        val filesToImport = HashMap<Int, String>()

        for ((eid, assetFilename) in importEidAssetFilenames) {
            // An existing row for this eid means the set is already imported; a count of 0 marks
            // it missing.
            val cursor = database.rawQuery("SELECT eid FROM element_info WHERE eid = ?", arrayOf(eid.toString()))
            val count = cursor.count
            AppLog.logWithCaller(" eid : $eid, count : $count")
            cursor.close()
            if (count == 0) {
                filesToImport[eid] = assetFilename
            }
        }

        if (filesToImport.size <= 0) {
            return null
        }

        var progress = 0

        publishProgress(progress, filesToImport.size)

        for ((eid, assetFilename) in filesToImport) {
            try {
                context.resources.assets.open(assetFilename).use { inputStream ->
                    val dao = LearningDao(database)
                    // A false result stops the remaining imports and suppresses the message; sets
                    // imported earlier stay in the database.
                    if (!XmlImporter.importXml(dao, eid, inputStream, null, 0)) {
                        return null
                    }

                    progress++
                    publishProgress(progress, filesToImport.size)
                }
            } catch (ex: IOException) {
                AppLog.logThrowable(ex)
                return null
            } catch (ex: ImportException) {
                AppLog.logThrowable(ex)
                return null
            }
        }

        publishProgress(filesToImport.size, filesToImport.size)

        // Reached only when every missing set imported; this becomes the toast text.
        return "インポートが完了しました"
    }
}
