/*
 * Builds the settings screen in code. It has learning toggles and timing lists, font-size lists,
 * text-to-speech actions and, only when the launching intent's CONFIG_MODE extra is 0, a category
 * of data actions. Checkbox and list entries persist under their keys through the preference
 * framework, while action rows attach click listeners instead of storing values. Data actions
 * finish the host activity with a result code, and restore first asks for confirmation through
 * restoreDb. Playing the sample takes two steps: a voice-data check is started for result, then
 * onActivityResult creates the engine held in tts, which onDestroy shuts down.
 */
package app.settings

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.widget.Toast
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceScreen
import app.global.AppLog
import app.learn.ui.FontSizes
import app.learn.ui.TtsLocaleKt
import jp.quasatro.pssalpha.R
import jp.quasatro.pssalpha.config.ConfigActivity

class TtsSettingsFragment : SettingsFragment() {

    /**
     * Null until a sample is requested and the voice-data check passes. It is replaced on each
     * later passing check and released in onDestroy.
     */
    private var tts: TextToSpeech? = null

    /**
     * Adds nothing here; every entry of this screen is created in buildPreferences.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
    }

    override fun buildPreferences(
        activity: Activity,
        root: PreferenceScreen
    ) {
        // Read from the host activity's launching intent, where a missing extra gives 0, which
        // adds the final category of data actions. The !! throws if the fragment is not attached
        // to an activity.
        val mode = getActivity()!!.intent.getIntExtra("CONFIG_MODE", 0)

        run {
            val category_related = PreferenceCategory(activity)
            category_related.setTitle("学習関連")
            root.addPreference(category_related)

            run {
                // Stored as a boolean under its key. The summary switches between the on and off
                // text as the box is ticked, and false applies until the user first changes it.
                val tts_auto = CheckBoxPreference(activity)
                tts_auto.key = "AutoPlayTTS"
                tts_auto.setIcon(R.drawable.ic_baseline_volume_up_24)
                tts_auto.setTitle("音声の自動再生")
                tts_auto.setSummaryOn("学習時に音声を自動再生します")
                tts_auto.setSummaryOff("学習時に音声を自動再生しません")
                tts_auto.setDefaultValue(false)
                category_related.addPreference(tts_auto)
            }

            run {
                // Same pattern as the auto-play box: a boolean under its own key, unticked by
                // default.
                val pref = CheckBoxPreference(activity)
                pref.key = "AutoShowDetail"
                pref.setIcon(R.drawable.ic_baseline_textsms_24)
                pref.setTitle("回答時の自動詳細表示")
                pref.setSummaryOn("回答後に正解の詳細を自動的に表示します")
                pref.setSummaryOff("回答後に正解の詳細を自動的に表示しません")
                pref.setDefaultValue(false)
                category_related.addPreference(pref)
            }

            run {
                val pref = ListPreference(activity)
                pref.key = "TimeoutMsecNormalReply"
                pref.setIcon(R.drawable.ic_baseline_timer_24)
                pref.setTitle("回答の制限時間")
                pref.setSummary("回答するまでのカウントダウン・制限時間の長さを設定します")
                // Labels and values pair by index, so this array and entryValues must keep the
                // same length and order.
                val entries = arrayOf(
                    "短め(3秒)",
                    "短め(5秒)",
                    "短め(10秒)",
                    "長め(15秒)",
                    "制限時間なし"
                )
                // ListPreference stores the chosen value as a String, so each limit is kept as
                // milliseconds text. The 5-second label stores "5000", and the no-limit label
                // stores "0", which readers of this key must treat as "no countdown".
                val entryValues = arrayOf(
                    (3 * 1000).toString(),
                    (5 * 1000).toString(),
                    (10 * 1000).toString(),
                    (15 * 1000).toString(),
                    0.toString()
                )
                pref.entries = entries
                pref.entryValues = entryValues
                // The default "10000" matches the third entry, the 10-second limit.
                pref.setDefaultValue((10 * 1000).toString())
                root.addPreference(pref)
            }

            run {
                val pref = ListPreference(activity)
                pref.key = "TimeoutMsecWaitingForNextTrigger"
                pref.setIcon(R.drawable.ic_baseline_timer_24)
                pref.setTitle("正解後の待ち時間")
                pref.setSummary("正解した後のカウントダウン・制限時間の長さを設定します")
                val entries = arrayOf(
                    "短め(3秒)",
                    "短め(5秒)",
                    "長め(10秒)",
                    "制限時間なし"
                )
                // Milliseconds as text again, so 3 seconds becomes "3000" and the no-limit entry
                // is "0".
                val entryValues = arrayOf(
                    (3 * 1000).toString(),
                    (5 * 1000).toString(),
                    (10 * 1000).toString(),
                    0.toString()
                )
                pref.entries = entries
                pref.entryValues = entryValues
                // The default "0" selects the no-limit entry, so this wait has no countdown until
                // the user picks one.
                pref.setDefaultValue(0.toString())
                root.addPreference(pref)
            }

            run {
                val pref = ListPreference(activity)
                pref.key = "SelectionShowDelayMsec"
                pref.setIcon(R.drawable.ic_baseline_timer_24)
                pref.setTitle("選択肢表示")
                pref.setSummary("選択肢が表示されるまでの待ち時間")
                val entries = arrayOf(
                    "短め",
                    "長め",
                    "待ち時間なし"
                )
                // The shorter label stores "1000" and the longer one "1500", both in milliseconds,
                // while "0" shows the choices without delay.
                val entryValues = arrayOf(
                    (1 * 1000).toString(),
                    (1500).toString(),
                    0.toString()
                )
                pref.entries = entries
                pref.entryValues = entryValues
                // The default "1000" matches the shorter delay entry.
                pref.setDefaultValue((1 * 1000).toString())
                root.addPreference(pref)
            }
        }

        run {
            val category_design = PreferenceCategory(activity)
            category_design.setTitle("学習画面のデザイン")
            root.addPreference(category_design)


            // Display labels come from the same size strings with "pt" appended, so a size "12" is
            // shown as "12pt". The array is built once and shared by both font lists.
            val font_size_entries = Array(FontSizes.sizes.size) {
                FontSizes.sizes[it] + "pt"
            }

            run {
                val pref = ListPreference(activity)
                pref.key = "QuestionFontSize"
                pref.setIcon(R.drawable.ic_baseline_font_download_24)
                pref.setTitle("問題文のフォントサイズ")
                pref.setSummary("問題文のフォントサイズを設定します")

                pref.entries = font_size_entries
                // The stored value is the bare size string without the suffix, so readers of this
                // key get, for example, "12" rather than "12pt".
                pref.entryValues = FontSizes.sizes
                // The default "12" selects an entry only if FontSizes.sizes contains
                // "12".
                pref.setDefaultValue(12.toString())
                root.addPreference(pref)
            }

            run {
                val pref = ListPreference(activity)
                pref.key = "SelectionFontSize"
                pref.setIcon(R.drawable.ic_baseline_font_download_24)
                pref.setTitle("選択肢のフォントサイズ")
                pref.setSummary("4択モードの選択肢のフォントサイズを設定します")

                pref.entries = font_size_entries
                // Shares the labels and values of the question font list, so both lists always
                // offer the same sizes.
                pref.entryValues = FontSizes.sizes
                pref.setDefaultValue(12.toString())
                root.addPreference(pref)
            }

        }

        run {
            val category_tts = PreferenceCategory(activity)
            category_tts.setTitle("音声再生関連")
            root.addPreference(category_tts)

            run {
                // A preference screen used only as a clickable row; it persists no value, and its
                // listener does all the work.
                val pref = preferenceManager.createPreferenceScreen(activity)
                pref.setIcon(R.drawable.ic_baseline_volume_up_24)
                pref.setTitle("サンプルを再生")
                pref.setSummary("音声合成の短いサンプルを再生します")
                // Kind 0 only starts the voice-data check. The sample itself is spoken later, from
                // onActivityResult.
                pref.onPreferenceClickListener =
                    TtsActionListener(0, this@TtsSettingsFragment)
                category_tts.addPreference(pref)
            }

            run {
                val pref = preferenceManager.createPreferenceScreen(activity)
                pref.setIcon(R.drawable.ic_baseline_settings_24)
                pref.setTitle("音声再生の設定")
                pref.setSummary("本体の音声再生設定画面を開きます")
                // Kind 1 opens the system text-to-speech settings screen.
                pref.onPreferenceClickListener =
                    TtsActionListener(1, this@TtsSettingsFragment)
                category_tts.addPreference(pref)
            }

            run {
                val pref = preferenceManager.createPreferenceScreen(activity)
                pref.setIcon(R.drawable.ic_baseline_save_alt_24)
                pref.setTitle("音声品質を上げる")
                pref.setSummary("追加の音声再生エンジンをインストールします")
                // Shows an explanatory dialog whose positive and neutral buttons each open a store
                // page for one speech engine. Returning true marks the click as handled.
                pref.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
                    override fun onPreferenceClick(preference: Preference): Boolean {
                        val builder = AlertDialog.Builder(activity)
                        builder.setTitle("音声再生エンジンの追加について")
                        builder.setMessage(
                            "音声再生エンジンと音声データを追加することで発音品質を向上させることができます。\n\n" +
                                    "【注意】\n" +
                                    "・音声再生エンジンと音声データの品質・動作については本アプリの作者は責任を負いません。\n" +
                                    "・「SVOX」は音声データが有料ですが、2週間は無料で試すことが出来るようです。\n" +
                                    "・「IVONA」は(2012年1月現在)無料ですが、音声データがかなり大きく(500MB以上)導入に数時間かかります。\n" +
                                    "\n" +
                                    "導入したいエンジンを選択してください。"
                        )
                        builder.setPositiveButton(
                            "SVOX"
                        ) { _, _ ->
                            val intent = Intent(
                                Intent.ACTION_VIEW, Uri
                                    .parse("https://market.android.com/details?id=com.svox.classic")
                            )
                            // NEW_TASK starts the store page in its own task rather than on top of
                            // this settings screen.
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(intent)
                        }
                        builder.setNeutralButton(
                            "IVONA"
                        ) { _, _ ->
                            val intent = Intent(
                                Intent.ACTION_VIEW, Uri
                                    .parse("https://market.android.com/details?id=com.ivona.tts")
                            )
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(intent)
                        }
                        // A null listener only dismisses the dialog, so nothing is opened.
                        builder.setNegativeButton(
                            "キャンセル", null
                        )
                        builder.show()
                        return true
                    }
                }
                category_tts.addPreference(pref)
            }
        }

        // Only mode 0 gets the data-management rows; any other CONFIG_MODE leaves this whole
        // category off the screen.
        if (mode == 0) {
            val category_other = PreferenceCategory(activity)
            category_other.setTitle("その他")
            root.addPreference(category_other)

            run {
                val pref = preferenceManager.createPreferenceScreen(activity)
                pref.setIcon(R.drawable.ic_baseline_save_alt_24)
                pref.setTitle("問題集のダウンロード")
                pref.setSummary("インターネットからWindows版用の追加問題集をダウンロードし、追加します")
                // This screen does no downloading itself. It only reports the choice through the
                // result code and closes.
                pref.onPreferenceClickListener = FinishWithResultListener(0, activity, category_other)
                category_other.addPreference(pref)
            }

            run {
                val pref = preferenceManager.createPreferenceScreen(activity)
                pref.setIcon(R.drawable.ic_baseline_insert_drive_file_24)
                pref.setTitle("問題集のインポート")
                pref.setSummary("内部ストレージやSDカードからWindows版の問題集をインポートします")
                pref.onPreferenceClickListener = FinishWithResultListener(1, activity, category_other)
                category_other.addPreference(pref)
            }

            run {
                val pref = preferenceManager.createPreferenceScreen(activity)
                pref.setIcon(R.drawable.ic_baseline_settings_24)
                pref.setTitle("問題集の管理")
                pref.setSummary("インポートした問題集の削除を行います")
                pref.onPreferenceClickListener = FinishWithResultListener(2, activity, category_other)
                category_other.addPreference(pref)
            }


            run {
                val pref = preferenceManager.createPreferenceScreen(activity)
                pref.setIcon(R.drawable.ic_baseline_backup_24)
                pref.setTitle("データベースのバックアップ")
                pref.setSummary("データベースファイルをバックアップします")
                pref.onPreferenceClickListener = FinishWithResultListener(3, activity, category_other)
                category_other.addPreference(pref)
            }

            run {
                val pref = preferenceManager.createPreferenceScreen(activity)
                pref.setIcon(R.drawable.ic_baseline_restore_24)
                pref.setTitle("データベースの復元")
                pref.setSummary("バックアップしたデータベースファイルを復元します")
                // Unlike the other data rows, restore goes through TtsActionListener kind 2. That
                // path shows a confirmation dialog first instead of finishing the activity
                // immediately.
                pref.onPreferenceClickListener = TtsActionListener(2, this@TtsSettingsFragment)
                category_other.addPreference(pref)
            }
        }
    }

    /**
     * Maps each kind to the result code the calling activity receives before this screen finishes:
     * 0→6 (download), 1→2 (import), 2→5 (management), 3→3 (backup). Only kinds 0 to 3 are valid;
     * any other value throws when clicked.
     */
    internal class FinishWithResultListener(
        private val kind: Int,
        private val activity: Activity,
        private val category: Any
    ) : Preference.OnPreferenceClickListener {
        /**
         * On every valid branch, setResult is called before finish, so the code is set when the
         * activity closes. The clicked preference is not consulted; kind alone picks the branch.
         */
        override fun onPreferenceClick(preference: Preference): Boolean {
            when (kind) {
                0 -> {
                    activity.setResult(6)
                    activity.finish()
                    return true
                }
                1 -> {
                    activity.setResult(2)
                    activity.finish()
                    return true
                }
                2 -> {
                    activity.setResult(5)
                    activity.finish()
                    return true
                }
                3 -> {
                    activity.setResult(3)
                    activity.finish()
                    return true
                }
                else -> throw NullPointerException()
            }
        }
    }

    /**
     * Kind 0 plays the sample, 1 opens the system TTS settings, 2 asks about restoring the
     * database. Any other kind throws.
     */
    internal class TtsActionListener(
        private val kind: Int,
        private val fragment: TtsSettingsFragment
    ) : Preference.OnPreferenceClickListener {
        /**
         * Each valid branch returns true, telling the preference framework the click was consumed.
         */
        override fun onPreferenceClick(preference: Preference): Boolean {
            when (kind) {
                0 -> {
                    val intent = Intent()
                    intent.action = "android.speech.tts.engine.CHECK_TTS_DATA"
                    // Started through the fragment, so the result returns to this fragment's
                    // onActivityResult tagged with REQ_TTS_CHECK.
                    fragment.startActivityForResult(intent, REQ_TTS_CHECK)
                    return true
                }

                1 -> {
                    // 音声再生の設定
                    val intent = Intent()
                    intent.action = "com.android.settings.TTS_SETTINGS"
                    // NEW_TASK opens the system settings in a separate task from this screen.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    fragment.startActivity(intent)
                    return true
                }
                2 -> {
                    fragment.restoreDb()
                    return true
                }
                else -> throw NullPointerException()
            }
        }
    }

    /**
     * Only asks for confirmation. OK hands this fragment to FinishOnClickListener, while Cancel
     * has no listener and just closes the dialog.
     */
    private fun restoreDb() {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage("現在の学習内容は全て消去されます！！本当に復元してよろしいですか？")
        builder.setPositiveButton(
            "OK",
            FinishOnClickListener(this)
        )
        builder.setNegativeButton("キャンセル", null)
        val dlg = builder.create()
        dlg.show()
    }

    /**
     * Only REQ_TTS_CHECK is handled; results for any other request code are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQ_TTS_CHECK) {

            // A passing check means voice data is present, so an engine is created. Any other
            // result code takes the install path below.
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                // The application context keeps the engine from holding a reference to the
                // activity itself.
                val context = activity!!.applicationContext
                // The callback reads the tts field rather than a local. It therefore acts on the
                // engine assigned a few lines below, once that engine reports its init status.
                val listener = TextToSpeech.OnInitListener { status ->
                    if (status == TextToSpeech.SUCCESS) {
                        AppLog.info("ready to use tts.")
                        TtsLocaleKt.applyLocales(tts)

                        // QUEUE_FLUSH drops anything still queued on this engine before the sample
                        // starts.
                        @Suppress("DEPRECATION")
                        tts!!.speak(
                            "This is a test message for P-Study System.",
                            TextToSpeech.QUEUE_FLUSH,
                            null
                        )

                        // デバイス音量が0だったら音が鳴らない可能性をユーザーに伝達
                        val am = activity!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                        if (am.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                            Toast.makeText(
                                activity, "メディアの音量がゼロなので音声が再生されない可能性があります。",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    } else {
                        // A failed init is only logged: the user sees no message, and tts keeps
                        // the engine that failed.
                        AppLog.warn("cannot init tts : $status")
                    }
                }
                // Shuts down any engine left from an earlier tap before replacing it, so at most
                // one engine from this fragment stays live.
                tts?.shutdown()
                tts = TextToSpeech(context, listener)
            } else {
                // The check did not pass, so control goes to ConfigActivity's install routine with
                // the current activity.
                ConfigActivity.installTtsData(activity)
            }
        }
    }

    /**
     * Releases the engine when the fragment is destroyed. Setting tts to null keeps a later call
     * from reaching an engine that is already shut down.
     */
    override fun onDestroy() {
        if (tts != null) {
            tts!!.shutdown()
            tts = null
        }

        super.onDestroy()
    }

    companion object {
        const val DEFAULT_CODE = 0

        // 音声データ確認画面の requestCode
        private const val REQ_TTS_CHECK = 1
    }
}
