/*
 * Exercises the settings screen, ConfigActivity, both on its own and through the main screen that
 * acts on its results. openSettings builds the screen with a CONFIG_MODE extra, fragment reaches
 * the preference fragment it hosts, and click finds a preference by title and taps it. The tests
 * then check the preferences read by the next session, the speech check flow, the result code each
 * entry closes with, how the main screen handles each code, and a backup followed by a restore.
 */
package jp.quasatro.pssalpha;

import static jp.quasatro.pssalpha.AppRunner.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.speech.tts.TextToSpeech;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.io.File;

import jp.quasatro.pssalpha.config.ConfigActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static ConfigActivity openSettings(Activity from, int mode) {
        // The mode extra decides which preference groups the screen shows; mode 1 leaves out the
        // その他 group.
        Intent intent = new Intent(from, ConfigActivity.class).putExtra("CONFIG_MODE", mode);
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, intent).setup().get();
        // Lets the fragment's queued work run before the fragment is looked up.
        AppRunner.idle(10);
        return config;
    }

    private static PreferenceFragmentCompat fragment(ConfigActivity config) {
        // The fragment sits in the activity's content view, so android.R.id.content finds it.
        return (PreferenceFragmentCompat) config.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void click(ConfigActivity config, String title) {
        PreferenceFragmentCompat fragment = fragment(config);
        Preference found = null;
        // Looks only one level down, inside the screen's top-level groups, so a top-level
        // preference that is not a group is never matched.
        for (int i = 0; found == null && i < fragment.getPreferenceScreen().getPreferenceCount(); i++) {
            Preference p = fragment.getPreferenceScreen().getPreference(i);
            if (p instanceof androidx.preference.PreferenceGroup) {
                androidx.preference.PreferenceGroup group = (androidx.preference.PreferenceGroup) p;
                for (int j = 0; j < group.getPreferenceCount(); j++) {
                    if (title.contentEquals(group.getPreference(j).getTitle())) found = group.getPreference(j);
                }
            }
        }
        // Fails with the missing title as its message.
        assertNotNull(title, found);
        found.performClick();
        AppRunner.idle(10);
    }

    @Test
    public void changedPreferencesAreWhatTheNextSessionUses() {
        PssAlphaActivity main = AppRunner.launch().get();
        ConfigActivity config = openSettings(main, 0);
        // Values are set through the fragment's preferences. setValue and setChecked store them in
        // the shared preferences that the next session reads when it starts.
        PreferenceFragmentCompat fragment = fragment(config);
        ((ListPreference) fragment.findPreference("TimeoutMsecNormalReply")).setValue("5000");
        ((ListPreference) fragment.findPreference("TimeoutMsecWaitingForNextTrigger")).setValue("3000");
        ((ListPreference) fragment.findPreference("SelectionShowDelayMsec")).setValue("0");
        ((ListPreference) fragment.findPreference("QuestionFontSize")).setValue("20");
        ((ListPreference) fragment.findPreference("SelectionFontSize")).setValue("16");
        ((CheckBoxPreference) fragment.findPreference("AutoShowDetail")).setChecked(true);
        ((CheckBoxPreference) fragment.findPreference("AutoPlayTTS")).setChecked(true);

        LearningActivity learning = AppRunner.startSession(main);
        // Each value written above shows up on the session's settings, parsed into a number or a
        // flag.
        assertEquals(5000, learning.settings.replyTimeoutMs);
        assertEquals(3000, learning.settings.nextTriggerTimeoutMs);
        assertEquals(0, learning.settings.selectionShowDelayMs);
        assertEquals(20, learning.settings.questionFontSize);
        assertEquals(16, learning.settings.selectionFontSize);
        assertTrue(learning.settings.autoShowDetail);
        assertTrue(learning.settings.autoPlayTts);
        // automatic detail: a miss opens the right choice's detail by itself
        ShadowDialog.reset();
        AppRunner.choose(learning, false);
        // With AutoShowDetail on, the miss opens a dialog without any tap on a detail button.
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void speechSampleAfterAPassingCheckAndInstallAfterAFailingOne() {
        ConfigActivity config = openSettings(Robolectric.setupActivity(AboutActivity.class), 1);
        androidx.preference.PreferenceScreen screen = fragment(config).getPreferenceScreen();
        assertEquals("mode 1 has no その他", "音声再生関連", screen.getPreference(screen.getPreferenceCount() - 1).getTitle().toString());
        click(config, "サンプルを再生");
        // The sample first asks for a TTS data check and waits for its result.
        Intent check = shadowOf(config).getNextStartedActivityForResult().intent;
        assertEquals("android.speech.tts.engine.CHECK_TTS_DATA", check.getAction());
        // The result goes to the fragment directly. PASS creates the engine, and once onInit
        // reports SUCCESS the sample is spoken.
        fragment(config).onActivityResult(1, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertNotNull("the sample is spoken", tts.getLastSpokenText());

        fragment(config).onActivityResult(1, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
        // A FAIL result starts the engine's data install instead.
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(config).getNextStartedActivity().getAction());
    }

    @Test
    public void otherEntriesCloseWithTheirResultCodes() {
        String[] titles = {"問題集のダウンロード", "問題集のインポート", "問題集の管理", "データベースのバックアップ"};
        // Result codes in the same order as the titles: download 6, import 2, manage 5, backup 3.
        int[] codes = {6, 2, 5, 3};
        for (int i = 0; i < titles.length; i++) {
            ConfigActivity config = openSettings(Robolectric.setupActivity(AboutActivity.class), 0);
            click(config, titles[i]);
            assertEquals(codes[i], shadowOf(config).getResultCode());
            assertTrue(config.isFinishing());
        }
        ConfigActivity config = openSettings(Robolectric.setupActivity(AboutActivity.class), 0);
        // Restore asks for confirmation first and closes with code 4 only after OK.
        click(config, "データベースの復元");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle(10);
        assertEquals(4, shadowOf(config).getResultCode());
    }

    @Test
    public void mainScreenActsOnEachResult() {
        PssAlphaActivity main = AppRunner.launch().get();
        // Request code 4 with each result code replays what the settings screen returns. Import
        // (2) shows a dialog whose OK starts a document picker.
        main.onActivityResult(4, 2, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle(10);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        // Each picker has its own request code: 1002 for import, 1003 for backup, 1004 for
        // restore.
        assertEquals(1002, pick.requestCode);
        main.onActivityResult(4, 3, null);
        pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.getAction());
        assertEquals(1003, pick.requestCode);
        main.onActivityResult(4, 4, null);
        assertEquals(1004, shadowOf(main).getNextStartedActivityForResult().requestCode);
        main.onActivityResult(4, 6, null);
        // Download (6) only shows an explanatory dialog.
        assertEquals("問題集のダウンロードについて", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // 問題集の管理: a bundled set is refused, an imported one is deleted
        main.db.execSQL("INSERT INTO element_info(eid, name) VALUES(10001, 'imported')");
        main.db.execSQL("INSERT INTO section(sid, qid) VALUES(10001, 1001)");
        // Reloads the set list so that the inserted set can be picked at index 2 below.
        main.loadElementInfoList();
        main.onActivityResult(4, 5, null);
        // Picking the first listed set, a bundled one, and then the first entry of the next list
        // is refused with a message.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("標準問題集は削除できません", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        main.onActivityResult(4, 5, null);
        // Index 2 is the imported set. After the same entry and the confirmation, its info and
        // section rows are gone.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle(10);
        assertEquals(0, count(main.db, "SELECT COUNT(*) FROM element_info WHERE eid=10001"));
        assertEquals(0, count(main.db, "SELECT COUNT(*) FROM section WHERE sid=10001"));
        // The list is back to the two bundled sets.
        assertEquals(2, main.elementInfoList.size());
    }

    @Test
    public void backupThenRestoreBringsTheOldStatisticsBack() {
        org.robolectric.android.controller.ActivityController<PssAlphaActivity> controller = AppRunner.launch();
        PssAlphaActivity main = controller.get();
        File backup = new File(main.getFilesDir(), "backup.db");
        // The backup result carries a file Uri inside the app's files directory, and the database
        // is written to that file.
        main.onActivityResult(1003, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(backup)));
        assertEquals("バックアップしました", ShadowToast.getTextOfLatestToast());
        assertTrue(backup.length() > 0);

        LearningActivity learning = AppRunner.startSession(main);
        AppRunner.answerAllRight(learning);
        // The session after the backup adds one daily_log row that the backup does not hold.
        assertEquals(1, count(main.db, "SELECT COUNT(*) FROM daily_log"));

        main.onActivityResult(1004, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(backup)));
        assertEquals("DB を復元しました", ShadowToast.getTextOfLatestToast());
        // The activity is destroyed and launched again, so the count is read through the database
        // opened after the restore.
        controller.pause().stop().destroy();
        PssAlphaActivity restarted = AppRunner.launch().get();
        // Zero rows, because the restored database is the one saved before the session.
        assertEquals(0, count(restarted.db, "SELECT COUNT(*) FROM daily_log"));
    }
}
