/*
 * Imports a question-set file, given as a File or a content/file Uri, into the SQLite database as
 * a new section while a progress dialog is shown. runImport shows the dialog, runs importBody on
 * the IO dispatcher, toasts the returned message, dismisses the dialog and then calls
 * successAction with sectionId. importBody opens the source and unpacks .pssdb7z archives to a
 * temp file. It then picks the next section id and copies the text to a second temp file,
 * stripping control characters and counting problems. Finally it hands that file to XmlImporter,
 * passing this importer so progress can come back through updateProgress.
 */
package app.importer

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import app.db.ImportException
import app.db.LearningDao
import app.db.XmlImporter
import app.global.AppLog
import app.progress.ProgressHelper
import app.progress.ZipExtractor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.Date

/**
 * 問題集（セクション）のインポートを実行する。
 *
 * XML パースと DB 書込は [XmlImporter]（DB 層）に委譲する。
 * パース中の進捗を [ProgressHelper] 経由で UI に通知する。
 */
internal class SectionImporter(
        private val context: Context,
        private val db: SQLiteDatabase,
        private val importTarget: ImportTarget,
        /** 進捗表示をメインスレッドで更新するためのスコープ */
        private val coroutineScope: CoroutineScope,
        private val successAction: (sectionCount: Int) -> Unit
) {
    /**
     * Set by importBody to one past the largest eid above 10000, e.g. largest 10004 gives 10005.
     * It stays 0 if importBody returns early, and successAction still receives that 0.
     */
    private var sectionId = 0

    private val dialogHolder by lazy { ProgressHelper(context) }

    fun updateProgress(progress: Int, max: Int) {
        // Called from the IO thread during import, so the dialog is updated on Main. When no
        // dialog exists, the ?. calls do nothing.
        coroutineScope.launch(Dispatchers.Main) {
            dialogHolder.dialog?.max = max
            dialogHolder.dialog?.progress = progress
        }
    }

    /**
     * インポートを実行する。呼び出し元のコルーチンから一時停止関数として呼ぶこと。
     * ダイアログ表示 →（IO 実行）→ ダイアログ非表示 を自身で管理する。
     */
    suspend fun runImport() {
        try {
            // The dialog is made determinate so the later max and progress values show as a bar.
            dialogHolder.show("問題集のインポート中です...") { it.run {
                val timeFormat = AppLog.dateFormat

                setTitle("インポート前処理")
                setMessage("${timeFormat.format(Date())}\n準備中...")
                isIndeterminate = false
            } }

            // importBody does blocking file and database work, so it runs on Dispatchers.IO. The
            // Toast runs after execution returns to the caller's context.
            val resultMessage = withContext(Dispatchers.IO) { importBody() }

            // resultMessage が null の場合は Toast を表示しない（nullable ガード）
            if (resultMessage != null)
            {
                Toast.makeText(context, resultMessage, Toast.LENGTH_LONG).show()
            }
        } finally {
            // Runs even if importBody throws. The exception then propagates, so successAction is
            // skipped.
            dialogHolder.dismiss()
        }
        successAction(sectionId)
    }

    /**
     * インポート処理本体（IO スレッドで実行）。
     * 戻り値: Toast 表示文字列
     */
    private fun importBody(): String? {
        // input stream OPEN
        val fileName: String?
        var importInputStream: InputStream?

        try {
            // A non-null file wins over the uri. Otherwise the uri must be non-null, or the !!
            // throws an exception that is not caught here.
            if (importTarget.file != null) {
                fileName = importTarget.file.name
                AppLog.logWithCaller("import file:[${importTarget.file.absolutePath}], [${importTarget.file.length()}]")
                importInputStream = importTarget.file.inputStream()
            } else {
                AppLog.logWithCaller("import uri:[${importTarget.uri}]")
                fileName = displayName(importTarget.uri)
                importInputStream = context.contentResolver.openInputStream(importTarget.uri!!)
            }
        } catch (fnf: FileNotFoundException) {
            // Only a missing file is handled here. Other exceptions from opening the source
            // propagate to runImport.
            AppLog.logThrowable(fnf)
            return "ファイルのオープンに失敗しました"
        }

        // A null fileName, such as for an unsupported uri scheme, skips archive handling and reads
        // the stream as plain text.
        AppLog.logWithCaller("filename[${fileName}]")

        // .pssdb7z の場合の ZIP 展開
        if ((fileName != null) && fileName.endsWith(".pssdb7z")) {
            val extractedFile = context.getExternalFilesDir(null)?.also {
                it.mkdirs()
            }.let {
                File(it, "_import.pssdb7x.tmp.zip")
            }
            val isSuccess = importInputStream!!.use { inputStream ->
                ZipExtractor.extractFirstFile(inputStream, extractedFile)
            }

            if (!isSuccess) {
                return fileName + " から問題集ファイルを抽出できませんでした"
            }
            importInputStream = extractedFile.inputStream()
        }

        // DB へインポート
        val dao = LearningDao(db)
        // Only eids above 10000 are considered, so imported sections get ids above 10000.
        val maxId = dao.queryInt("SELECT MAX(eid) FROM element_info WHERE eid>?", arrayOf("10000"), 10000)
        sectionId = maxId + 1

        return try {
            // 中間 XML ファイルに書き出し
            val extractedFile = context.getExternalFilesDir(null)!!.also {
                it.mkdirs()
            }.let {
                File(it, "_import.pssdb7x.tmp2")
            }

            // XML 展開中の <problem> タグをカウントして進捗最大値とする
            var problemCount = 0
            // BufferedOutputStream でファイル書込をバッファリング
            BufferedReader(InputStreamReader(importInputStream!!)).use { reader ->
            BufferedOutputStream(FileOutputStream(extractedFile)).use { out ->
                // 制御文字（改行・復帰を除く）を除去する
                val removeCtrl = """[\x00-\x09\x0b-\x0c\x0e-\x1f]+""".toPattern()
                val lineFormat = "\n"
                var line = reader.readLine()
                while (line != null) {
                    // This counts lines, not tags. A line holding two problem tags adds only 1 to
                    // the progress maximum.
                    if (line.contains("<problem>")) problemCount += 1
                    // Tab (0x09) is also removed. CR and LF are kept by the pattern, but readLine
                    // has already stripped them.
                    val text = removeCtrl.matcher(line).replaceAll("")
                    out.write(text.toByteArray());
                    // Every line ends with a single LF, so CRLF input is written with LF endings.
                    out.write(lineFormat.toByteArray());
                    line = reader.readLine()
                }

                AppLog.logWithCaller("extracted file:[${extractedFile.absolutePath}], [${problemCount}]")
            }
            }

            // XML インポートループを XmlImporter に委譲（DB 書込・パース）
            val importResult = extractedFile.inputStream().use { extractedInputStream ->
                updateProgress(0, problemCount)
                // problemCount is set as the progress maximum first, so progress reported through
                // this importer fills the bar.
                XmlImporter.importXml(dao, sectionId, extractedInputStream, this, problemCount)
            }

            if (!importResult)
            {
                return "インポートに失敗しました"
            }

            "インポートが完了しました"
        } catch (fnf: FileNotFoundException) {
            // This clause must precede the IOException clause, because FileNotFoundException is a
            // subclass of IOException.
            AppLog.logThrowable(fnf)
            "ファイルのオープンに失敗しました"
        } catch (ioe: IOException) {
            AppLog.logThrowable(ioe)
            "ファイルの読み込みに失敗しました"
        } catch (exc: ImportException) {
            AppLog.logThrowable(exc)
            // A null message makes runImport skip the Toast.
            exc.message
        }
    }

    /** URI の表示名を取得する（content:// と file:// 両対応）。 */
    private fun displayName(uri: Uri?): String? {
        // A null uri or scheme yields null. For content URIs the provider's DISPLAY_NAME is used,
        // with null for an empty cursor. For file URIs the last path element is used.
        val scheme = uri?.scheme ?: return null
        return when (scheme) {
            "content" ->
                context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { c ->
                        if (c.moveToFirst()) c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)) else null
                    }
            "file" -> File(uri.path!!).name
            else -> null
        }
    }
}
