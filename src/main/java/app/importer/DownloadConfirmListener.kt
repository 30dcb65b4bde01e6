/*
 * Handles the OK button of the download confirmation. It resolves the archive name against the
 * app's external files directory and drops any name that resolves outside it. Otherwise it starts
 * an AdditionalQuestionDownloader in the owner's coroutine scope. If the file already exists, it
 * asks again first and passes the cancel and negative listeners it was given on to that second
 * dialog.
 */
package app.importer

import android.app.AlertDialog
import android.content.DialogInterface
import kotlinx.coroutines.launch
import java.io.File

class DownloadConfirmListener(private val owner: QuestionListDownloader,
                              private val fileName: String,
                              private val downloadUrl: String,
                              private val cancelListener: DialogInterface.OnCancelListener,
                              private val negativeListener: DialogInterface.OnClickListener) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // 存在チェック
        val sdCardPath = owner.context.getExternalFilesDir(null)
        // The base directory must exist before its canonical path is compared below.
        sdCardPath?.mkdirs()
        val path = sdCardPath?.absolutePath + "/" + fileName

        val file = File(path)
        // A fileName such as "../x" canonicalizes outside the base, so nothing is downloaded and
        // no dialog is shown.
        if (!isInsideDirectory(File(sdCardPath?.absolutePath.toString()), file)) {
            return
        }
        if (!file.exists()) {
            // すぐにダウンロード処理
            owner.coroutineScope.launch {
                AdditionalQuestionDownloader(owner.context, owner.database, owner.coroutineScope, owner.importCallback).start(downloadUrl, fileName)
            }
            return
        }

        // 既にダウンロード済みだった場合
        val builder = AlertDialog.Builder(owner.context)
        builder.setTitle("再ダウンロード確認")
        builder.setMessage("この問題集はダウンロード済みです。\n" +
                "もう一度ダウンロードしますか？\n" +
                "※同一の問題集が増えることになります。誤って削除した場合に実行してください。\n")
        builder.setPositiveButton("OK") { _, _ ->
            owner.coroutineScope.launch {
                AdditionalQuestionDownloader(owner.context, owner.database, owner.coroutineScope, owner.importCallback).start(downloadUrl, fileName)
            }
        }
        builder.setOnCancelListener(cancelListener)
        builder.setNegativeButton("キャンセル", negativeListener)
        builder.show()
    }

    private fun isInsideDirectory(baseDir: File, file: File): Boolean {
        val basePath = baseDir.canonicalPath
        val targetPath = file.canonicalPath
        // The trailing separator keeps a sibling such as /base2/a from matching /base, and it also
        // rejects the base directory itself.
        return targetPath.startsWith(basePath + File.separator)
    }
}
