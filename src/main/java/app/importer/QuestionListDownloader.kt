/*
 * Fetches the list of downloadable question sets and shows their titles for the user to pick from.
 * It then shows the chosen set's details with a confirmation whose OK button is handled by
 * DownloadConfirmListener. Once every entry has parsed, the JSON text is kept in the shared
 * cachedQuestionJson. Later startDownload calls then skip the network, and
 * ReshowQuestionsCoroutine can reopen the chooser from it.
 */
package app.importer

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.database.sqlite.SQLiteDatabase
import android.widget.Toast
import app.global.AppLog
import app.global.TextFetcher
import app.progress.ProgressHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.regex.Pattern

class QuestionListDownloader(val context: Context,
                             val database: SQLiteDatabase,
                             val coroutineScope: CoroutineScope,
                             val importCallback: (Int) -> Unit) {

    val progressDialog by lazy { ProgressHelper(context) }

    companion object {
        /**
         * Shared by all instances and written only after a full parse, so it is either null or a
         * list in which every entry has a title.
         */
        var cachedQuestionJson: String? = null

        /**
         * Base address of the list and the archives; the system property pssalpha.download.base
         * points the app at another server.
         */
        val downloadBase: String
            get() = System.getProperty("pssalpha.download.base", "https://www.downloads.example/pss/")
    }

    suspend fun startDownload() {
        val text = try {
            progressDialog.show("問題集一覧のダウンロード中です...", null)
            withContext(Dispatchers.IO) {
                val jsonText = cachedQuestionJson
                // A cached list is returned as is, and fetch errors are logged and become null
                // instead of propagating.
                jsonText ?: try {
                    TextFetcher.fetchText(downloadBase + "additional_questions/pssalpha.php")
                } catch (e: Throwable) {
                    AppLog.logThrowable(e)
                    null
                }
            }
        } finally {
            // Runs on every exit, including a thrown fetch or a cancelled coroutine.
            progressDialog.dismiss()
        }

        if (text == null) {
            Toast.makeText(context, "ダウンロードに失敗しました(1)。しばらく待ってからやり直してください。", Toast.LENGTH_LONG).show()
        } else {
            showQuestionChooser(text)
        }
    }

    /**
     * 問題集一覧を表示
     */
    fun showQuestionChooser(questionJson: String) {
        var array: JSONArray? = null

        // 各項目のタイトルを配列に格納
        val listItems = ArrayList<String>()
        try {
            array = JSONArray(questionJson)
            val N = array.length()
            for (i in 0 until N) {
                val obj = array.getJSONObject(i)
                listItems.add(obj.getString("title"))
            }

            // すべて成功したらキャッシュに格納
            cachedQuestionJson = questionJson

        } catch (e: JSONException) {
            // The chooser below still opens after a parse error and lists the titles read before
            // the failure. If the text was not a JSON array, it opens empty.
            AppLog.logThrowable(e)
            Toast.makeText(context, "ダウンロードに失敗しました(2)。しばらく待ってからやり直してください。", Toast.LENGTH_LONG).show()
        }

        // リスト選択
        val builder = AlertDialog.Builder(context)
        builder.setTitle("ダウンロードする問題集の選択")
        builder.setItems(listItems.toTypedArray()) { _, i ->
            if (i < 0 || i >= listItems.size) {
                return@setItems
            }

            try {
                // Indexes line up because listItems was filled in array order. array is null only
                // when listItems is empty, and then no item can be tapped.
                val obj = array!!.getJSONObject(i)

                showDetailDialog(this, obj)

            } catch (e: JSONException) {
                AppLog.logThrowable(e)
            }
        }
        builder.setNegativeButton(android.R.string.cancel, NoOpClickListener)
        builder.show()
    }

    object NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {}
    }

    /**
     * 詳細ダイアログを表示
     */
    private fun showDetailDialog(qld: QuestionListDownloader, obj: JSONObject) {
        val builder = AlertDialog.Builder(qld.context)
        builder.setTitle("ダウンロード確認")

        val descHtml = obj.getString("desc")
        // The pattern is non-greedy and uses DOTALL, so tags are removed even across line breaks:
        // "<b>A</b>\n<br\n/>B" becomes "A\nB".
        val desc = Pattern.compile("<.*?>", Pattern.DOTALL).matcher(descHtml).replaceAll("")
        val url = downloadBase + "pse/" + obj.getString("archive")

        val filename = obj.getString("archive")
        builder.setMessage("下記の問題集をダウンロードします。よろしいですか？\n\n" +
                "・タイトル：" + obj.getString("title") + "\n" +
                "・作者：" + obj.getString("author") + "\n" +
                "・備考：" + desc + "\n")
        val onCancelListener = ImportCancelListener(qld)
        val negativeListener = ImportOkListener(qld)
        // The same listener objects are reused in the re-download prompt.
        builder.setPositiveButton("OK", DownloadConfirmListener(qld, filename, url, onCancelListener, negativeListener))
        builder.setOnCancelListener(onCancelListener)
        builder.setNegativeButton("キャンセル", negativeListener)
        builder.show()
    }
}
