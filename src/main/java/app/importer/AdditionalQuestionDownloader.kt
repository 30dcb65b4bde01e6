package app.importer

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.widget.Toast
import app.global.AppLog
import app.progress.ProgressHelper
import app.progress.ZipExtractor
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches a zip from downloadUrl into the app's external files directory, unpacks it to a fixed
 * temporary file and passes that file to SectionImporter along with coroutineScope and
 * afterImportAction.
 */
class AdditionalQuestionDownloader(
    val context: Context,
    val db: SQLiteDatabase,
    val coroutineScope: CoroutineScope,
    val afterImportAction: (importedLevelCount: Int) -> Unit,
) {

    /**
     * Created lazily, so the ProgressHelper is only built when start first shows the dialog.
     */
    private val progressHelper by lazy { ProgressHelper(context) }

    suspend fun start(downloadUrl: String, downloadZipFilename: String) {
        // The finally clause dismisses the dialog even if the IO block throws or the coroutine is
        // cancelled.
        val extractedFilePath = try {
            progressHelper.show(
                "問題集のダウンロード中です...",
                null,
            )

            withContext(Dispatchers.IO) {
                // Any download or extraction failure is logged and turned into null, which sends
                // start down the toast-and-return path.
                try {
                    val externalFilesDir =
                        context.getExternalFilesDir(null)?.also { it.mkdirs() }

                    val zipFile = File(externalFilesDir, downloadZipFilename)
                    (URL(downloadUrl).content as InputStream).use { url ->
                        FileOutputStream(zipFile).use { fileOut -> BufferedOutputStream(fileOut).use { url.copyTo(it) } }
                    }

                    // A fixed name, so each run overwrites the previous extraction.
                    val extractedFilePath = File(externalFilesDir, "_import.pssdb7x.tmp")
                    FileInputStream(zipFile).use { ZipExtractor.extractFirstFile(it, extractedFilePath) }
                    extractedFilePath.absolutePath
                } catch (error: Throwable) {
                    AppLog.logThrowable(error)
                    null
                }
            }
        } finally {
            progressHelper.dismiss()
        }

        // This runs back on the caller's dispatcher after withContext returns.
        if (extractedFilePath == null) {
            Toast.makeText(
                context,
                "ダウンロードに失敗しました(1)。しばらく待ってからやり直してください。",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        val file = File(extractedFilePath)
        AppLog.debug("target file:[" + extractedFilePath + "], [" + file.length() + "]")

        SectionImporter(context, db, ImportTarget(file, null), coroutineScope, afterImportAction).runImport()
    }
}
