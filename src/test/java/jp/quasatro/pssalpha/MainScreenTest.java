/*
 * Checks the main activity across launches: the one-time import of the bundled sets, the database
 * schema, settings that survive a restart, a session result delivered before resume, and the grid
 * menu entries. Several tests destroy the first activity and launch again, so that what is read
 * back comes from stored state and not from the old instance.
 */
package jp.quasatro.pssalpha;

import static jp.quasatro.pssalpha.AppRunner.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void firstStartImportsTheBundledSetsOnce() {
        ActivityController<PssAlphaActivity> first = AppRunner.launch();
        // The toast appears on the launch that imports the bundled sets.
        assertEquals("インポートが完了しました", ShadowToast.getTextOfLatestToast());
        Spinner sections = first.get().findViewById(R.id.sectionSpinner);
        assertEquals("基本英単語 レベル1", sections.getItemAtPosition(0));
        assertEquals("基本英単語 レベル2", sections.getItemAtPosition(1));
        assertEquals("▼問題集のダウンロード", sections.getItemAtPosition(2));
        // Index 1 is the second set, whose id 102 must come back on the next launch.
        sections.setSelection(1);
        AppRunner.idle(100);
        first.pause().stop().destroy();

        ShadowToast.reset();
        PssAlphaActivity second = AppRunner.launch().get();
        // No toast and unchanged row counts show the sets were not imported again: 2 sets of 15
        // questions give 30 section rows.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(2, count(second.db, "SELECT COUNT(*) FROM element_info"));
        assertEquals(30, count(second.db, "SELECT COUNT(*) FROM section"));
        assertEquals("the last chosen set comes back", 102, second.getSelectedSectionId());
    }

    @Test
    public void schemaHoldsTheColumnsTheCodeUses() {
        SQLiteDatabase db = AppRunner.launch().get().db;
        String[] selects = {
            "SELECT eid, type, name, author, writer, description, ctime, utime, ext1, ext2 FROM element_info",
            "SELECT qid, question, answer, hint, description, wavfilename, pronounce, mode, ctime, utime, ext1, ext2, ext3, ext4, ext5 FROM question",
            "SELECT sid, qid FROM section",
            "SELECT lid, uid, eid, mid FROM log_id",
            "SELECT lid, FirstReplyDate, nRun, TotalReplySec, TotalStrokes, nAccomplish, ext1, ext2 FROM element_log",
            "SELECT did, lid, StartTime, EndTime, Strokes, ext1, ext2 FROM daily_log",
            "SELECT did, qid, nc1, ni1, nc2, ni2, ReplySec, ext1, ext2 FROM daily_question_log",
            "SELECT qid, uid, mid, nc1, ni1, nc2, ni2, nc1pm, ni1pm, nc2pm, ni2pm, LastStudyTime, LastMistakeTimeOnFirstReply, ReplySec, ext1, ext2 FROM question_log",
            "SELECT lid, qid FROM looped_questions",
        };
        for (String sql : selects) {
            // rawQuery fails on a missing table or column, so each statement only has to compile;
            // the cursor is closed unread.
            db.rawQuery(sql, null).close();
        }
    }

    @Test
    public void learnModeCountAndChartStyleSurviveARestart() {
        ActivityController<PssAlphaActivity> first = AppRunner.launch();
        PssAlphaActivity main = first.get();
        ((Spinner) main.findViewById(R.id.learnModeSpinner)).setSelection(2);
        ((Spinner) main.findViewById(R.id.questionCountSpinner)).setSelection(3);
        AppRunner.idle(100);
        // Choosing mode 5 writes a log_id row for it, so the newest row's mid is 5.
        assertEquals("the statistics follow the learn mode", 5, count(main.db, "SELECT mid FROM log_id ORDER BY lid DESC LIMIT 1"));
        main.findViewById(R.id.myBarChartView).performClick();
        // Tapping the chart opens a menu, and its weekly entry sets graph style 2.
        Dialog chartMenu = ShadowDialog.getLatestDialog();
        AppRunner.findText(chartMenu.getWindow().getDecorView(), "グラフ形式を週単位に変更する").performClick();
        assertEquals(2, main.getGraphStyle());
        first.pause().stop().destroy();

        PssAlphaActivity again = AppRunner.launch().get();
        assertEquals(5, again.getLearnMode());
        // Count spinner position 3 stands for 30 questions.
        assertEquals(30, again.getQuestionCount());
        assertEquals(2, again.getGraphStyle());
    }

    @Test
    public void aSessionResultAfterARecreationWaitsForTheSetup() {
        ActivityController<PssAlphaActivity> first = AppRunner.launch();
        AppRunner.answerAllRight(AppRunner.startSession(first.get()));
        first.pause().stop().destroy();
        // recreated while the learning screen is open: the result comes between onStart and onResume
        ActivityController<PssAlphaActivity> controller = Robolectric.buildActivity(PssAlphaActivity.class).create().start();
        PssAlphaActivity again = controller.get();
        // The result arrives with request code 1 before onResume. The statistics read after resume
        // must still include the earlier session.
        again.onActivityResult(1, Activity.RESULT_OK, null);
        controller.resume();
        AppRunner.idle(100);
        // The same 10-of-15 progress as after the session in the first activity, this time read
        // from the database.
        assertTrue(((TextView) again.findViewById(R.id.accomplishInfoTextView)).getText().toString().startsWith("進捗:66.7% (10/15問)"));
    }

    @Test
    public void gridMenuEntriesOpenTheirScreens() {
        PssAlphaActivity main = AppRunner.launch().get();
        String[][] entries = {
            {"リピたんについて", AboutActivity.class.getName()},
            {"設定", "jp.quasatro.pssalpha.config.ConfigActivity"},
            {"問題一覧", QuestionListActivity.class.getName()},
        };
        for (String[] entry : entries) {
            main.findViewById(R.id.menuButton).performClick();
            AppRunner.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), entry[0]).performClick();
            Intent started = AppRunner.nextStarted(main);
            assertEquals(entry[1], started.getComponent().getClassName());
        }
        // The icon opens the list for the selected set, set 101 by default.
        main.findViewById(R.id.iconImageView).performClick();
        Intent list = AppRunner.nextStarted(main);
        assertEquals("基本英単語 レベル1の問題一覧", list.getStringExtra("MESSAGE"));
        assertEquals(101, list.getIntExtra("EID", 0));

        // The hardware menu key opens the same menu as the button, and its 終了 entry finishes the
        // activity.
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        AppRunner.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "終了").performClick();
        assertTrue(main.isFinishing());
    }
}
