/*
 * Runs the main screen of a question-set learning app. onCreate posts a delayed setup that wires
 * the buttons and spinners, restores saved choices from the "pssalpha" preferences, opens the
 * SQLite database and starts the initial import. That import's completion callback is
 * onEidChanged(-1). onEidChanged reloads the set list, refills the section spinner, selects a set,
 * binds the start and chart handlers and calls refreshStats. refreshStats reads progress, accuracy
 * and study time from the log tables and plots ten bars in the chosen graph style. Results from
 * the learning, settings and document-picker screens return through onActivityResult by request
 * code, and import and download also end in onEidChanged. All of these read the shared db field,
 * which the delayed setup opens and onDestroy closes.
 */
package jp.quasatro.pssalpha

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.view.KeyEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import app.global.AppLog
import app.learn.ui.DatabaseHelper
import app.learn.ui.ElementOptionsListener
import app.learn.ui.ImportConfirmListener
import app.learn.ui.LearnModeSpinnerListener
import app.learn.ui.QuestionCountSpinnerListener
import app.ads.AdBanner
import app.ads.AdLifecycle
import app.db.ElementInfo
import app.db.LearningDao
import app.importer.ImportTarget
import app.importer.InitialImportUseCase
import app.importer.QuestionListDownloader
import app.importer.SectionImporter
import app.ui.progress.LabelList

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

import jp.quasatro.pssalpha.config.ConfigActivity
import jp.quasatro.pssalpha.view.MyBarChartView

import kotlinx.coroutines.launch

import ui.popup.grid.menu.DialogItem
import ui.popup.grid.menu.DialogWrapper
import ui.popup.grid.menu.addMenuItem

class PssAlphaActivity : AppCompatActivity() {

    /**
     * Chooses how the start button picks questions and is passed to LearningActivity as the
     * "TEST_TYPE" extra. PriorityTest takes already answered questions with the lowest accuracy
     * first. NormalTest takes random questions not yet in looped_questions.
     */
    enum class TestType {
        NormalTest,
        PriorityTest
    }

    /**
     * Created in the delayed setup together with db and closed in onDestroy after db.
     */
    var dbHelper: DatabaseHelper? = null
    /**
     * Stays null until the delayed setup opens it. onActivityResult uses that null to tell that
     * setup has not run yet. Most other methods read it with !!, so they must not run before
     * setup.
     */
    @JvmField var db: SQLiteDatabase? = null

    /**
     * Stays null until initAdView runs, which happens only when a learning session starts or
     * returns. Until then every lifecycle forward below is a no-op.
     */
    var adView: AdLifecycle? = null
    /**
     * 0 means the last ten learning sessions, 1 days, 2 weeks and 3 months. It is loaded from
     * "LastGraphStyle" (default 1) and written by saveGraphStyle. refreshStats adds no bars for
     * any other value.
     */
    var graphStyle = 1

    /**
     * Bound to the main looper, so both the delayed setup and the onActivityResult retries run on
     * the UI thread.
     */
    val handler = Handler(Looper.getMainLooper())

    /**
     * Rows of element_info in ascending eid order. Index i matches section-spinner position i, and
     * the spinner adds one download entry at position size. getSelectedSectionId, openQuestionList
     * and selectSectionByEid all rely on this alignment.
     */
    @JvmField val elementInfoList = ArrayList<ElementInfo>()

    /**
     * Flipped by the test-type button. The start button resets it to NormalTest when a priority
     * pick returns no questions.
     */
    var testType = TestType.NormalTest

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        settingUp = true

        // Setup runs in a callback posted 10 ms after onCreate. Until it runs, the views have no
        // listeners and db is null.
        handler.postDelayed({
            AppLog.info("setup start")
            val t1 = System.currentTimeMillis()

            // (再)設定

            // iconImageView
            findViewById<ImageView>(R.id.iconImageView).setOnClickListener {
                // Opens the question list for the set currently selected in the section spinner.
                openQuestionList(this)
            }

            // menuButton
            val menu = findViewById<ImageButton>(R.id.menuButton)
            menu.setOnClickListener { showMenu() }

            // testTypeButton
            val btn = findViewById<Button>(R.id.testTypeButton)
            btn.setOnClickListener {
                // The enum has two values, so each tap flips between them.
                testType = when (testType) {
                    TestType.NormalTest -> TestType.PriorityTest
                    else -> TestType.NormalTest // いずれにしてもノーマルテスト
                }
                // The label shows the type that is now active, after the flip.
                btn.text = when (testType) {
                    TestType.NormalTest -> "通常テスト"
                    else -> "優先順位テスト"
                }
            }

            // learnModeSpinner
            val learnModeSpinner = findViewById<Spinner>(R.id.learnModeSpinner)
            val adapter0 = ArrayAdapter<String>(this, android.R.layout.simple_spinner_item)
            adapter0.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            // The order of these three entries gives spinner positions 0, 1 and 2. getLearnMode
            // turns the entry text back into the mode ids 3, 1 and 5.
            adapter0.add("4択モード(和英)")
            adapter0.add("4択モードR(英和)")
            adapter0.add("カードモード")
            learnModeSpinner.adapter = adapter0
            learnModeSpinner.onItemSelectedListener = LearnModeSpinnerListener(this)
            val sp = getSharedPreferences("pssalpha", Context.MODE_PRIVATE)
            val learnModeDefault = sp.getInt("LastLearnMode", -1)
            // "LastLearnMode" stores a mode id, not a position, so it is mapped back: 3 goes to 0,
            // 1 to 1 and 5 to 2. A missing value (-1) or any other id selects position 0. For
            // example, a saved 5 selects the third entry.
            learnModeSpinner.setSelection(when (learnModeDefault) {
                3 -> 0
                1 -> 1
                5 -> 2
                else -> 0 // default
            })

            // questionCountSpinner
            val questionCountSpinner = findViewById<Spinner>(R.id.questionCountSpinner)
            val adapter1 = ArrayAdapter<String>(this, android.R.layout.simple_spinner_item)
            adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            // getQuestionCount parses these texts as the maximum number of questions per session.
            adapter1.add("5")
            adapter1.add("10")
            adapter1.add("20")
            adapter1.add("30")
            adapter1.add("50")
            adapter1.add("75")
            adapter1.add("100")
            adapter1.add("150")
            questionCountSpinner.adapter = adapter1
            questionCountSpinner.onItemSelectedListener = QuestionCountSpinnerListener(this)
            // "LastQuestionCount" stores the count itself, so the loop looks for the position
            // whose text parses to it. For example, a saved 30 gives index 3. When nothing
            // matches, including the default -1, position 1 ("10") is chosen.
            val questionCountDefault = getSharedPreferences("pssalpha", Context.MODE_PRIVATE).getInt("LastQuestionCount", -1)
            var index = -1
            for (i in 0 until adapter1.count) {
                val question_count = adapter1.getItem(i) as String
                try {
                    if (question_count.toInt() == questionCountDefault) {
                        index = i
                        break
                    }
                } catch (e: NumberFormatException) {
                    AppLog.logThrowable(e)
                }
            }
            if (index >= 0) {
                questionCountSpinner.setSelection(index)
            } else {
                questionCountSpinner.setSelection(1) // デフォルトは10問
            }

            // グラフ形式
            graphStyle = getSharedPreferences("pssalpha", Context.MODE_PRIVATE).getInt("LastGraphStyle", 1)

            //----------------------------------------
            // DBオープン
            //----------------------------------------
            AppLog.info("db open")
            // The database is opened synchronously here, before the import coroutine below starts,
            // because loadInitialData reads db with !!.
            dbHelper = DatabaseHelper(this@PssAlphaActivity)
            db = dbHelper!!.writableDatabase

            // The import runs in lifecycleScope, which is tied to this activity. Setup does not
            // wait for it, so settingUp is cleared below while the import may still be running.
            // onEidChanged(-1) is passed to the import as its completion callback.
            lifecycleScope.launch {
                loadInitialData(this@PssAlphaActivity)
            }

            // Setup is done: from here on the spinner listeners save the choices.
            settingUp = false

            // The elapsed time covers only this synchronous setup, not the import launched above.
            val t2 = System.currentTimeMillis()
            AppLog.info(" setup done. elapsed:${t2 - t1}[ms]")

        }, 10)
    }

    /**
     * Request codes: 1 means return from learning, 4 from settings (resultCode picks the action),
     * 1002 an import file, 1003 a backup target and 1004 a restore source. Codes 2 and 3, from the
     * about screen and the question list, match no branch and are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // After a recreation the result can come before the delayed setup has opened db, so it
        // is handled once that setup has run.
        if (db == null) {
            // Reposts with the same arguments every 10 ms until db has been opened.
            handler.postDelayed({ onActivityResult(requestCode, resultCode, data) }, 10)
            return
        }
        super.onActivityResult(requestCode, resultCode, data)

        // The ad object gets every result first, whatever the request code.
        adView?.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            1 -> {
                // 学習画面から戻った
                refreshStats()
                // Does nothing if the ad was already created when the session started.
                initAdView()
            }
            4 -> {
                // 設定画面から戻った
                when (resultCode) {
                    2 -> {
                        // インポート
                        val builder = AlertDialog.Builder(this)
                        builder.setTitle("インポートについて")
                        builder.setMessage("P-Study System Windows版で作成した問題集を追加することができます。\n\n【注意】\n・事前に内部ストレージのダウンロードディレクトリ等に問題集ファイルをコピーしておいてください。\n・.pssdb7x ファイルおよび .pssdb7z ファイルをインポートできます。\n\nインポートするファイルを選択する画面に進みます。よろしいですか？")
                        builder.setPositiveButton("はい", ImportConfirmListener(this))
                        builder.setNegativeButton("キャンセル", null)
                        builder.show()
                    }
                    3 -> {
                        // DBバックアップ先の選択
                        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                        intent.type = "text/xml"
                        val now = Date()
                        // Date.year counts from 1900 and Date.month from 0, hence the +1900 and
                        // +1. The file name ends with the device model from Build.MODEL.
                        val filename = String.format(Locale.US, "pssalpha_%4d%02d%02d_%s.db",
                                now.year + 1900, now.month + 1, now.date, Build.MODEL)
                        intent.putExtra(Intent.EXTRA_TITLE, filename)
                        // The 1003 branch below copies the database file into the document the
                        // user creates here.
                        startActivityForResult(intent, 1003)
                    }
                    4 -> {
                        // DB復元元の選択
                        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                        intent.type = "text/xml"
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("*/*"))
                        intent.putExtra("android.content.extra.SHOW_ADVANCED", true)
                        startActivityForResult(intent, 1004)
                    }
                    5 -> {
                        // 問題集の選択
                        val names = ArrayList<String>()
                        for (e in elementInfoList) {
                            names.add(e.name)
                        }
                        val builder = AlertDialog.Builder(this)
                        builder.setTitle("問題集を選択してください")
                        builder.setItems(names.toTypedArray(), ElementOptionsListener(this))
                        builder.show()
                    }
                    6 -> {
                        showDownloadDialog()
                    }
                }
            }
            1002 -> {
                // インポートするファイルが選択された
                if (resultCode == RESULT_OK) {
                    // The URI may be null and is passed into ImportTarget unchanged.
                    val uri = data?.data
                    lifecycleScope.launch {
                        // After the import, the callback reloads the set list and selects the set
                        // with the new eid.
                        SectionImporter(this@PssAlphaActivity, db!!, ImportTarget(null, uri), lifecycleScope) { newEid ->
                            onEidChanged(newEid)
                        }.runImport()
                    }
                }
            }
            1003 -> {
                // DBをバックアップする
                if (resultCode == RESULT_OK) {
                    val uri = data?.data
                    if (uri != null) {
                        // Copies the file at getDatabasePath("pssalpha.db") byte for byte into the
                        // chosen document. If openOutputStream returns null, nothing is written
                        // and no toast is shown.
                        val file = getDatabasePath("pssalpha.db")
                        try {
                            val outputStream = contentResolver.openOutputStream(uri)
                            if (outputStream != null) {
                                outputStream.use { output ->
                                    FileInputStream(file).use { input ->
                                        input.copyTo(output)
                                        Toast.makeText(this, "バックアップしました", Toast.LENGTH_LONG).show()
                                    }
                                }
                            }
                        } catch (e: FileNotFoundException) {
                            // The numbers in the two failure toasts tell a missing file (1) apart
                            // from a read or write error (2).
                            Toast.makeText(this, "バックアップ失敗(1):$e", Toast.LENGTH_LONG).show()
                            AppLog.logThrowable(e)
                        } catch (e: IOException) {
                            Toast.makeText(this, "バックアップ失敗(2):$e", Toast.LENGTH_LONG).show()
                            AppLog.logThrowable(e)
                        }
                    }
                }
            }
            1004 -> {
                // DBを復元する
                if (resultCode == RESULT_OK) {
                    val uri = data?.data
                    if (uri != null) {
                        // The restore overwrites the database file in place. Killing the process
                        // right after the copy drops the connection that was opened on the old
                        // file. The alarm set just before brings this activity back about one
                        // second later.
                        val file = getDatabasePath("pssalpha.db")
                        try {
                            contentResolver.openInputStream(uri).use { input ->
                                FileOutputStream(file).use { output ->
                                    input?.copyTo(output)
                                    Toast.makeText(this, "DB を復元しました", Toast.LENGTH_LONG).show()

                                    // 1秒後に再起動する
                                    val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
                                    alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000,
                                            PendingIntent.getActivity(this, 0, Intent(this, PssAlphaActivity::class.java), 0))
                                    Process.sendSignal(Process.myPid(), Process.SIGNAL_KILL)
                                }
                            }
                        } catch (e: Exception) {
                            // Any failure ends up here, so the toast appears and no restart is
                            // scheduled.
                            Toast.makeText(this, "復元失敗(1):$e", Toast.LENGTH_LONG).show()
                            AppLog.logThrowable(e)
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        //----------------------------------------
        // クローズ処理
        //----------------------------------------

        if (db != null) {
            // db is closed before the helper that created it.
            db!!.close()
        }
        if (dbHelper != null) {
            dbHelper!!.close()
        }

        adView?.stop()
    }

    /**
     * The hardware menu key opens the same grid menu as the menu button. onKeyUp also consumes
     * KEYCODE_MENU, so neither half of the key press reaches the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {

        // メニューキーが押されたらメニューを表示してイベント消費
        if (keyCode == KeyEvent.KEYCODE_MENU) {

            showMenu()
            return true

        } else {

            return super.onKeyDown(keyCode, event)

        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {

        return if (keyCode == KeyEvent.KEYCODE_MENU) {

            // イベント消費
            true

        } else {

            super.onKeyUp(keyCode, event)

        }
    }

    override fun onPause() {
        super.onPause()

        // Like the other lifecycle forwards, this does nothing until initAdView has created
        // adView.
        adView?.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        // 広告再開
        adView?.onCreate()
    }

    override fun onStart() {
        super.onStart()

        val flAdRoot = findViewById<RelativeLayout>(R.id.adArea)
        // The ad container is looked up on every start and handed to the ad object again.
        adView?.resume(this, flAdRoot)
    }

    override fun onStop() {
        super.onStop()

        adView?.pause()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        adView?.onWindowFocusChanged(hasFocus)
    }

    /**
     * Builds a grid popup anchored to the menu button. Its four items map to MenuItemAction kinds
     * 0 to 3, laid out in four columns.
     */
    fun showMenu() {
        val menu = findViewById<ImageButton>(R.id.menuButton)

        val dialog = DialogWrapper(menu, this)
        resources?.let { r ->
            dialog.addMenuItem("リピたんについて", r, R.drawable.olbar_normal, MenuItemAction(0, this, dialog))
            dialog.addMenuItem("設定", r, R.drawable.ic_settings_gray_36dp, MenuItemAction(1, this, dialog))
            dialog.addMenuItem("問題一覧", r, R.drawable.ic_format_list_bulleted_gray_36dp, MenuItemAction(2, this, dialog))
            dialog.addMenuItem("終了", r, R.drawable.ic_arrow_back_gray_36dp, MenuItemAction(3, this, dialog))
            dialog.columns = 4
            dialog.setLayoutMode(2)

            dialog.show()
        }

    }

    /**
     * Redraws the progress text and bar, the accuracy and time text, the ten-bar chart, the
     * test-type button and the idle icon for the selected set and learning mode. It reads the
     * spinners, so the spinners must already be filled.
     */
    fun refreshStats() {
        val eid = getSelectedSectionId()
        val learn_mode = getLearnMode()

        val dao = LearningDao(db)

        // lid comes from dao.getOrCreateLogId with user 0, the set and the mode. It keys the
        // looped_questions, element_log stats and daily_log rows read below.
        val lid = dao.getOrCreateLogId(0, eid, learn_mode)
        AppLog.info("myUpdateLogInfoView, lid : $lid")

        // 問題別の学習状態を集計する

        val loopedCount = dao.queryInt("SELECT COUNT(qid) FROM looped_questions WHERE lid=?", arrayOf(lid.toString() + ""), 0)
        val sectionQCount = dao.queryInt("SELECT COUNT(qid) FROM section WHERE sid=?", arrayOf(eid.toString() + ""), 0)

        // 進捗を表示
        var text = ""
        if (sectionQCount > 0) {
            val ratio = String.format("%.1f", loopedCount.toDouble() / sectionQCount.toDouble() * 100)
            text += "進捗:$ratio%"
            text += " ($loopedCount/" + sectionQCount + "問)"
        }

        val elStats = dao.getElementLogStats(lid)
        if (elStats != null) {
            // accomplishCount counts finished rounds, so +1 shows the current one: 0 finished
            // rounds shows round 1.
            text += " [" + (elStats.accomplishCount + 1) + "回目]"
        }
        var learningTimeSeconds = 0

        findViewById<TextView>(R.id.accomplishInfoTextView).text = text

        // 進捗バー
        val accomplishProgressBar = findViewById<ProgressBar>(R.id.accomplishProgressBar)
        // The bar is hidden when the set has no questions, since max would be 0.
        if (sectionQCount > 0 && loopedCount >= 0) {
            accomplishProgressBar.visibility = View.VISIBLE
            accomplishProgressBar.max = sectionQCount
            accomplishProgressBar.progress = loopedCount
        } else {
            accomplishProgressBar.visibility = View.INVISIBLE
        }

        var NumRight = 0
        val NumWrong: Int
        val NumAll: Int

        // Sums the correct (nc1) and incorrect (ni1) counts over question_log rows for this mode,
        // limited to the set's questions. An aggregate without GROUP BY returns one row, and NULL
        // sums read as 0, which leaves NumAll at 0 and omits the accuracy text.
        val c = db!!.rawQuery("SELECT SUM(nc1) AS nc, SUM(ni1) AS ni FROM question_log WHERE mid=? AND qid IN (SELECT qid FROM section WHERE sid=?)", arrayOf(learn_mode.toString() + "", eid.toString() + ""))
        if (c.count > 0) {
            c.moveToFirst()
            NumRight = c.getInt(0)
            NumWrong = c.getInt(1)
            NumAll = NumRight + NumWrong
        } else {
            NumWrong = 0
            NumAll = 0
        }
        c.close()

        // 学習ログの表示
        text = ""
        if (NumAll > 0) {
            // For example, 45 right out of 60 shows "75.0%" and "(45/60問)".
            text += " 正解率:" + String.format("%.1f", NumRight.toDouble() / NumAll * 100) + "%"
            text += " (" + NumRight + "/" + NumAll + "問)"
        }
        if (elStats != null) {
            // 学習回数
            text += " [" + elStats.runCount + "回]"
        }
        if (elStats != null) {
            // 学習時間
            learningTimeSeconds = elStats.replySeconds
            text += " 学習時間:"
            // For example, 3725 s gives 1 hour, (3725 % 3600) / 60 = 2 min and 3725 % 60 = 5 s.
            // 125 s gives "2分 5秒", and 40 s gives "40秒".
            val hours = learningTimeSeconds / 3600
            if (hours > 0) {
                text += String.format("%d時間 %d分 %d秒", hours, (learningTimeSeconds % 3600) / 60, learningTimeSeconds % 60)
            } else {
                val minutes = (learningTimeSeconds % 3600) / 60
                if (minutes > 0) {
                    text += String.format("%d分 %d秒", minutes, learningTimeSeconds % 60)
                } else {
                    text += (learningTimeSeconds % 60).toString() + "秒"
                }
            }
        }

        findViewById<TextView>(R.id.logInfoTextView).text = text

        //----------------------------------------
        // 学習ログをグラフ化する
        //----------------------------------------
        // グラフ用の学習ログ情報を収集する
        //  ・グラフ形式（学習単位/日/週/月）に従って集計する
        //----------------------------------------

        val labels = LabelList()

        // Takes the ten most recent daily_log sessions of this lid, newest first, and pads with
        // blank bars in front. The result is always ten bars, with the newest on the right. For
        // example, 3 sessions give 7 blanks and then 3 bars.
        if (graphStyle == 0) {
            // 【グラフ化】直近10個の学習ログ

            val logCursor = db!!.rawQuery("SELECT did, EndTime, (SELECT count(*) FROM daily_question_log WHERE daily_question_log.did=daily_log.did),  (SELECT sum(nc1) FROM daily_question_log WHERE daily_question_log.did=daily_log.did) FROM daily_log WHERE lid=? ORDER BY EndTime DESC LIMIT ?", arrayOf(lid.toString() + "", 10.toString() + ""))
            // [0]：did
            // [1]：EndTime
            // [2]：回答数
            // [3]：正解数

            // 10件に満たない場合は先頭に空欄を挿入する（後の日付を右に表示する）
            val count = logCursor.count
            if (count < 10) {
                for (i in 0 until 10 - count) {
                    // 空欄（ラベルも空欄）
                    labels.addLabel(0, 0, "")
                }
            }

            // 学習ログのうち直近10件を表示する
            if (count > 0) {
                // The cursor is read backwards from its last row, so bars are added oldest first.
                if (logCursor.moveToLast()) {
                    for (i in 0 until count) {
                        // EndTime holds seconds since the epoch and is labelled as month/day in
                        // local time.
                        val dayNum = logCursor.getInt(1).toLong()
                        val replyNum = logCursor.getInt(2)
                        val correctNum = logCursor.getInt(3)

                        val d = Date(dayNum * 1000)
                        AppLog.debug(" $dayNum: ${d.year}/${d.month + 1}/${d.date}")
                        labels.addLabel(replyNum,
                                   correctNum,
                                   (d.month + 1).toString() + "/" + d.date.toString() + "")

                        logCursor.moveToPrevious()
                    }
                }
            }
            logCursor.close()

        } else if (graphStyle == 1) {
            // 【グラフ化】直近10日（単位：日）

            // 直近10日
            val today = Date()   // 現在日時
            // This deprecated Date constructor takes years since 1900 and a 0-based month, and
            // yields today at 23:59:59 local time.
            val todayBig = Date(today.year, today.month, today.date, 23, 59, 59)        // today(23:59:59)
            // 引数には 0 - 23 を指定

            val date1970To = todayBig.time / 1000

            // 正解数、回答数の集計
            for (i in 9 downTo 0) {
                // i counts down from 9, so the oldest day is added first. Each window is 86400 s:
                // for i = 0 it runs from today 00:00:00 to 23:59:59, and for i = 9 it covers nine
                // days ago.
                val dayStart = date1970To - (i + 1) * 86400 + 1 // 1日前の 23:59:59 + 1秒
                val dayEnd = date1970To - i * 86400       // 最終日の 23:59:59

                addPeriodData(lid, labels, dayStart, dayEnd)
            }
        } else if (graphStyle == 2) {
            // 【グラフ化】直近10週（単位：週）

            // 直近10週
            val today = Date()   // 現在日時

            var todayBig = Date(today.year, today.month, today.date, 23, 59, 59)        // today(23:59:59)
            // 引数には 0 - 23 を指定

            // 取りこぼしが無いように「次の土曜日の 23:59:59」を使う
            if (todayBig.day != 6) {
                var day = 0
                while (day <= 5) {
                    day++
                    val plusOneDay = Date(todayBig.time + 86400 * 1000 * day.toLong()) // 約24時間後

                    if (plusOneDay.day == 6) {
                        todayBig = plusOneDay
                        break
                    }
                }
            }

            val timeToSec = todayBig.time / 1000

            // 正解数、回答数の集計
            for (i in 9 downTo 0) {
                // Each window is 604800 s, seven days ending Saturday 23:59:59, so it starts at
                // Sunday 00:00:00. i = 0 is the current week. The label shows the week's start
                // date.
                val weekStart = timeToSec - (i + 1) * 604800 + 1  // 1週間前の同じ曜日の 23:59:59 + 1秒
                val weekEnd = timeToSec - i * 604800   // 最終日の 23:59:59

                addPeriodData(lid, labels, weekStart, weekEnd)
            }
        } else if (graphStyle == 3) {
            // 【グラフ化】直近10月（単位：月）

            // 直近9ヶ月前の日付生成
            val calendar = Calendar.getInstance()
            // 月の初日の日付
            calendar.set(Calendar.DAY_OF_MONTH, 1)
            // 0時
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            // Starts at the first of the month nine months back at 00:00:00. The loop then walks
            // forward one month at a time, so i = 0 is the current month.
            calendar.add(Calendar.MONTH, -9)

            for (i in 9 downTo 0) {
                val monthStart = calendar.timeInMillis / 1000  // 1ヶ月目の 1日

                // 末日
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))

                val monthEnd = calendar.timeInMillis / 1000 + 86399   // 1ヶ月目の末日23:59:59（末日の 23:59:59 を指定する単なる 86400 は yyyy/m/1 0:0:0 になってしまうので）

                addPeriodData(lid, labels, monthStart, monthEnd)

                // 1日
                calendar.set(Calendar.DAY_OF_MONTH, 1)
                calendar.add(Calendar.MONTH, 1)
            }
        }

        // bar chart
        val barChart = findViewById<MyBarChartView>(R.id.myBarChartView)
        // For graph styles 0 to 3 the list holds exactly ten labels, in oldest-to-newest order.
        barChart.setPlotData(labels)
        barChart.invalidate() // draw

        // テストタイプ選択ボタンの再表示
        val testTypeButton = findViewById<Button>(R.id.testTypeButton)
        // Counts the set's questions that user 0 has answered at least once. This is the same
        // filter the priority pick uses, so the button is hidden when a PriorityTest would find
        // nothing.
        val testableQuestionCount = dao.queryInt(
                "SELECT COUNT(qid) FROM question_log WHERE qid IN (SELECT qid FROM section WHERE sid = ?) AND uid = ? AND nc1+ni1>0",
                arrayOf(eid.toString() + "", 0.toString() + ""), 0)
        if (testableQuestionCount > 0) {
            testTypeButton.visibility = View.VISIBLE
        } else {
            testTypeButton.visibility = View.INVISIBLE
        }

        // 最終回答日時からの時間を通知する
        val lastStudyTime = dao.queryInt(
                "SELECT LastStudyTime FROM question_log ORDER BY LastStudyTime DESC LIMIT 1",
                arrayOf(), 0)
        if (lastStudyTime > 0) {
            val nowTime = (System.currentTimeMillis() / 1000).toInt() // [sec]
            val interval = nowTime - lastStudyTime // [sec]
            AppLog.info("LastStudyTime[$lastStudyTime], elapsed[$interval]")

            val iconImageView = findViewById<ImageView>(R.id.iconImageView)
            // Anything over 604800 s (seven days) since the last answer shows the other icon. When
            // there is no study time at all, the icon is left as it was.
            if (interval > 86400 * 7) {
                // 7日
                iconImageView.setImageResource(R.drawable.olbar_bad)
            } else {
                iconImageView.setImageResource(R.drawable.olbar_normal)
            }
            iconImageView.visibility = View.VISIBLE
        }
    }

    /**
     * 期間内の学習データ（期間開始）～（期間終了）を集計して追加する
     */
    fun addPeriodData(lid: Int, labels: LabelList, periodStart: Long, periodEnd: Long) {
        val periodStartTime = Date(periodStart * 1000)
        val periodEndTime = Date(periodEnd * 1000)

        AppLog.debug(" calendar period : [${periodStartTime.toLocaleString()}][${periodEndTime.toLocaleString()}]")

        val cursor = db!!.rawQuery(
                "SELECT sum(nc1), sum(ni1) FROM daily_question_log WHERE did IN (SELECT did FROM daily_log WHERE lid=? AND EndTime BETWEEN ? AND ?)",
                arrayOf("$lid", "$periodStart", "$periodEnd"))

        val count = cursor.count
        if (count <= 0) {
            labels.addLabel(0, 0, "")
        }

        if (count > 0) {
            if (cursor.moveToFirst()) {
                val correctNum = cursor.getInt(0)
                val wrongNum = cursor.getInt(1)

                val de = Date(periodStart * 1000)
                AppLog.debug(" $periodStart: ${de.year}/${de.month + 1}/${de.date}")
                labels.addLabel(wrongNum + correctNum, correctNum, (de.month + 1).toString() + "/" + de.date)
            }
        }
        cursor.close()
    }

    /**
     * Rebuilds everything that depends on the set list. The list must load before the spinner is
     * filled, and the spinner must be filled before a set is selected. newEid -1 restores the
     * saved "LastEid"; any other value selects that set. The start and chart click listeners are
     * rebound each time, replacing the earlier ones.
     */
    fun onEidChanged(newEid: Int) {

        AppLog.logWithCaller("newEid[$newEid]")

        loadElementInfoList()
        setupSectionSpinner()
        if (newEid == -1) {
            restoreLastEid()
        } else {
            selectSectionByEid(newEid)
        }

        // startButton
        findViewById<Button>(R.id.startButton).setOnClickListener {
            val eid = getSelectedSectionId()
            val learn_mode = getLearnMode()
            val question_count = getQuestionCount()

            val dao = LearningDao(db)

            val lid = dao.getOrCreateLogId(0, eid, learn_mode)
            AppLog.info(" lid : $lid")

            // 出題対象の qid の一覧
            var qid_list: IntArray? = null
            // Picks answered questions, lowest accuracy first, then those with the fewest
            // attempts, with random tie-breaks, up to question_count. nc1+ni1>0 keeps the division
            // from hitting zero.
            if (testType == TestType.PriorityTest) {
                qid_list = dao.queryIntArray(
                        "SELECT qid FROM question_log WHERE qid IN (SELECT qid FROM section WHERE sid = ?) AND uid = ? AND nc1+ni1>0 ORDER BY nc1*100.0/(nc1+ni1) ASC, nc1+ni1 ASC, RANDOM() LIMIT ?",
                        arrayOf(eid.toString() + "", 0.toString() + "", question_count.toString() + ""))!!
                // Randomize
                run {
                    // Shuffles the picked list, swapping each index i with a uniform r in 0..i, so
                    // the session order does not follow the weakness order. At i = 0, r is always
                    // 0 and nothing moves.
                    var i = 0
                    val limit = qid_list.size
                    while (i < limit) {
                        val r = Math.floor(Math.random() * (i + 1)).toInt()
                        // swap
                        val tmp = qid_list[i]
                        qid_list[i] = qid_list[r]
                        qid_list[r] = tmp
                        i++
                    }
                }
            }
            // Reached for NormalTest, and for a PriorityTest that found no questions.
            if (qid_list == null || qid_list.size == 0) {
                // 優先順位テストでは出題できなかったのでノーマルテストの対象で出題する
                testType = TestType.NormalTest

                // looped_questions 判定で既に全問回答済みになっていたら、
                // accomplish_count をインクリメントして、looped_questions をクリアする
                val question_count_all = dao.queryInt(
                        "SELECT COUNT(qid) FROM section WHERE sid = ?", arrayOf(eid.toString() + ""), 0)
                val question_count_unlooped = dao.queryInt(
                        "SELECT COUNT(qid) FROM section WHERE sid = ? AND qid NOT IN (SELECT qid FROM looped_questions WHERE lid = ?)",
                        arrayOf(eid.toString() + "", lid.toString() + ""), 0)

                // When every question of the set is already in looped_questions, the round is
                // finished: nAccomplish goes up by one and the list is cleared, so all questions
                // become eligible again. For example, with 20 questions and 20 looped, the
                // unlooped count is 0 and the reset runs.
                if (question_count_all > 0 && question_count_unlooped <= 0) {
                    dao.execSql("UPDATE element_log SET nAccomplish=nAccomplish+1 WHERE lid=?", arrayOf(lid))
                    dao.execSql("DELETE FROM looped_questions WHERE lid=?", arrayOf(lid))
                }
                // Picks random questions not yet answered this round. If fewer than question_count
                // remain, fewer are returned; for example, 7 unlooped with a count of 10 gives 7
                // qids.
                qid_list = dao.queryIntArray("SELECT qid FROM section WHERE sid = ? AND qid NOT IN (SELECT qid FROM looped_questions WHERE lid = ?) ORDER BY RANDOM() LIMIT ?", arrayOf(eid.toString() + "", lid.toString() + "", question_count.toString() + ""))
            }

            val intent = Intent(this@PssAlphaActivity, LearningActivity::class.java)
            intent.putExtra("LOG_ID", lid)
            intent.putExtra("LEARN_MODE", learn_mode)
            intent.putExtra("TEST_TYPE", testType)
            intent.putExtra("EID", eid)
            intent.putExtra("QID_LIST", qid_list)

            // The session returns with request code 1, which refreshes the stats.
            startActivityForResult(intent, 1)


            // Adの読み込み開始
            initAdView()
        }

        // ChartView
        findViewById<MyBarChartView>(R.id.myBarChartView)
                .setOnClickListener {
                    // The chart menu always offers the question list, plus one entry for each
                    // graph style other than the current one. Choosing a style saves it and
                    // redraws at once.
                    val chartView = findViewById<MyBarChartView>(R.id.myBarChartView)
                    val dialog = DialogWrapper(chartView, this@PssAlphaActivity)

                    dialog.items.add(DialogItem().also {
                        it.title = "問題一覧"
                        it.action = View.OnClickListener {
                            dialog.dialog.dismiss()
                            openQuestionList(this@PssAlphaActivity)
                        }
                    })

                    if (graphStyle != 0) {
                        dialog.items.add(DialogItem().also {
                            it.title = "グラフ形式を学習単位に変更する"
                            it.action = View.OnClickListener {
                                dialog.dialog.dismiss()
                                graphStyle = 0
                                saveGraphStyle(this@PssAlphaActivity)
                                refreshStats()
                            }
                        })
                    }
                    if (graphStyle != 1) {
                        dialog.items.add(DialogItem().also {
                            it.title = "グラフ形式を日単位に変更する"
                            it.action = View.OnClickListener {
                                dialog.dialog.dismiss()
                                graphStyle = 1
                                saveGraphStyle(this@PssAlphaActivity)
                                refreshStats()
                            }
                        })
                    }
                    if (graphStyle != 2) {
                        dialog.items.add(DialogItem().also {
                            it.title = "グラフ形式を週単位に変更する"
                            it.action = View.OnClickListener {
                                dialog.dialog.dismiss()
                                graphStyle = 2
                                saveGraphStyle(this@PssAlphaActivity)
                                refreshStats()
                            }
                        })
                    }
                    if (graphStyle != 3) {
                        dialog.items.add(DialogItem().also {
                            it.title = "グラフ形式を月単位に変更する"
                            it.action = View.OnClickListener {
                                dialog.dialog.dismiss()
                                graphStyle = 3
                                saveGraphStyle(this@PssAlphaActivity)
                                refreshStats()
                            }
                        })
                    }
                    dialog.columns = 4
                    dialog.setLayoutMode(2)

                    dialog.show()
                }

        refreshStats()
    }

    /**
     * Replaces elementInfoList with the element_info rows in eid order. Call setupSectionSpinner
     * afterwards so spinner positions match the list again.
     */
    fun loadElementInfoList() {
        val c = db!!.rawQuery(
                "SELECT eid, name FROM element_info ORDER BY eid ASC",
                arrayOf())

        AppLog.info(" count : ${c.count}")

        elementInfoList.clear()

        while (c.moveToNext()) {
            val e = ElementInfo()
            e.eid = c.getInt(0)
            e.name = c.getString(1)
            elementInfoList.add(e)
        }
        c.close()
    }

    fun restoreLastEid() {
        val sp = getSharedPreferences("pssalpha", Context.MODE_PRIVATE)
        // A missing key (-1) matches no eid, so selectSectionByEid falls back to position 0.
        selectSectionByEid(sp.getInt("LastEid", -1))
    }

    /**
     * Fills a new adapter with the set names plus a trailing download entry. Selecting the
     * download entry puts the previous selection back and opens the download dialog without saving
     * anything. Any other choice saves "LastEid" and refreshes the stats. With an empty list, the
     * download entry is the only item.
     */
    fun setupSectionSpinner() {
        val sectionSpinner = findViewById<Spinner>(R.id.sectionSpinner)
        val adapter = ArrayAdapter<String>(this@PssAlphaActivity, android.R.layout.simple_spinner_item)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        for (e in elementInfoList) {
            adapter.add(e.name)
        }

        adapter.add("▼問題集のダウンロード")

        sectionSpinner.adapter = adapter

        sectionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {

                // 「問題集のダウンロード」タップ時の処理
                if (sectionSpinner.selectedItemPosition == sectionSpinner.count - 1) {

                    // スピナーの選択状態を戻す
                    restoreLastEid()

                    showDownloadDialog()
                    return
                }

                val eid = getSelectedSectionId()
                val sp = getSharedPreferences("pssalpha", Context.MODE_PRIVATE)
                val e = sp.edit()
                e.putInt("LastEid", eid)
                e.apply()
                AppLog.info("last eid saved")

                refreshStats()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }
    }

    /**
     * After confirmation, the downloader runs in lifecycleScope on db. Its callback hands the new
     * eid to onEidChanged.
     */
    fun showDownloadDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("問題集のダウンロードについて")
        builder.setMessage("P-Study System Windows版の公式サイトで公開している問題集を追加することができます。\n\n【注意】\n・本機能は暫定的な機能です。正式版ではサポートしない場合があります。\n\n追加する問題集を選択する画面に進みます。よろしいですか？")
        builder.setPositiveButton("はい") { _, _ ->
            lifecycleScope.launch {
                QuestionListDownloader(this@PssAlphaActivity, db!!, lifecycleScope) { newEid ->
                    onEidChanged(newEid)
                }.startDownload()
            }
        }
        builder.setNegativeButton("キャンセル", null)
        builder.show()
    }

    /**
     * A position outside elementInfoList returns 101. That covers the download entry and no
     * selection (-1).
     */
    fun getSelectedSectionId(): Int {
        val sectionSpinner = findViewById<Spinner>(R.id.sectionSpinner)
        val sectionIndex = sectionSpinner.selectedItemPosition
        return if (sectionIndex >= 0 && sectionIndex < elementInfoList.size) {
            elementInfoList[sectionIndex].eid
        } else {
            101
        }
    }

    /**
     * The texts must match those added in onCreate exactly. Any other text maps to 5.
     */
    fun getLearnMode(): Int {
        val learnModeSpinner = findViewById<Spinner>(R.id.learnModeSpinner)
        val modeString = learnModeSpinner.selectedItem as String
        return when (modeString) {
            "4択モード(和英)" -> 3
            "4択モードR(英和)" -> 1
            "カードモード" -> 5
            else -> 5 // default
        }
    }

    /**
     * If the selected text does not parse, the count falls back to 10.
     */
    fun getQuestionCount(): Int {
        val questionCountSpinner = findViewById<Spinner>(R.id.questionCountSpinner)
        val count = questionCountSpinner.selectedItem as String
        return try {
            count.toInt()
        } catch (e: NumberFormatException) {
            AppLog.logThrowable(e)
            10
        }
    }

    /**
     * Only the first call creates the banner and attaches it to adArea; later calls return at
     * once.
     */
    fun initAdView() {
        if (adView != null) {
            return
        }

        AppLog.logWithCaller("initialize adView")

        adView = AdBanner()

        val flAdRoot = findViewById<RelativeLayout>(R.id.adArea)
        adView?.attachAd(this, flAdRoot)
    }

    /**
     * An eid that is not found leaves the index at 0. That selects the first set, or the download
     * entry when the list is empty.
     */
    fun selectSectionByEid(newEid: Int) {
        var foundSectionIndex = 0

        for (i in elementInfoList.indices) {
            val e = elementInfoList[i]
            if (e.eid == newEid) {
                foundSectionIndex = i
                break
            }
        }

        val sectionSpinner = findViewById<Spinner>(R.id.sectionSpinner)
        if (foundSectionIndex < sectionSpinner.count) {
            sectionSpinner.setSelection(foundSectionIndex)
        }
    }

    /**
     * メニューの各項目の処理
     */
    class MenuItemAction(private val kind: Int, private val activity: PssAlphaActivity, private val dialog: DialogWrapper) : () -> Unit {
        /**
         * Every kind dismisses the popup first. Kind 0 opens the about screen (request 2) and kind
         * 1 opens settings (request 4), whose resultCode drives the actions in onActivityResult.
         * Kind 2 opens the question list. Kind 3 finishes the activity and then kills the process.
         */
        override fun invoke() {
            when (kind) {
                0 -> {
                    dialog.dialog.dismiss()
                    val intent = Intent(activity, AboutActivity::class.java)
                    activity.startActivityForResult(intent, 2)
                }
                1 -> {
                    dialog.dialog.dismiss()

                    val intent = Intent(activity, ConfigActivity::class.java)
                    activity.startActivityForResult(intent, 4)
                }
                2 -> {
                    dialog.dialog.dismiss()
                    openQuestionList(activity)
                }
                3 -> {
                    // 終了
                    dialog.dialog.dismiss()
                    activity.finish()

                    Process.killProcess(Process.myPid())
                }
                else -> throw NullPointerException()
            }
        }
    }

    companion object {

        /**
         * Uses the same position check as getSelectedSectionId. Out of range, it sends eid 101 and
         * an empty title. Request code 3 matches no branch when the screen returns.
         */
        fun openQuestionList(activity: PssAlphaActivity) {
            val spinner = activity.findViewById<Spinner>(R.id.sectionSpinner)

            var pos = spinner.selectedItemPosition
            var eid = 101
            var title = ""
            if (pos >= 0 && pos < activity.elementInfoList.size) {
                val e = activity.elementInfoList[pos]
                eid = e.eid
                title = e.name
            }

            val intent = Intent(activity, QuestionListActivity::class.java)
            intent.putExtra("EID", eid)
            intent.putExtra("MESSAGE", "${title}の問題一覧")
            activity.startActivityForResult(intent, 3)
        }

        /**
         * Set true in onCreate before the delayed setup is posted and false at that setup's end.
         * Because it lives in the companion, it is one value for the whole process.
         */
        @JvmField var settingUp = false

        /**
         * First start: imports the bundled sets into the activity's database, then shows them.
         */
        suspend fun loadInitialData(activity: PssAlphaActivity) {
            // Requires db to be open. Passing -1 makes onEidChanged restore the saved "LastEid"
            // selection.
            InitialImportUseCase(activity, activity.db!!).start { activity.onEidChanged(-1) }
        }

        /**
         * Stores the current graphStyle under "LastGraphStyle", which the delayed setup reads back
         * on the next start. apply() writes it asynchronously.
         */
        fun saveGraphStyle(activity: PssAlphaActivity) {
            val sp = activity.getSharedPreferences("pssalpha", Context.MODE_PRIVATE)
            val e = sp.edit()
            e.putInt("LastGraphStyle", activity.graphStyle)
            e.apply()
        }
    }
}
