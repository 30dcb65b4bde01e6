/*
 * Opens the question list after a session and checks its rows, its two orders, and the speech
 * offered from a tapped row. It then checks that a list opened from a running session holds only
 * that session's questions. The list screen is built by hand from the intent the main or learning
 * screen started. Its rows are read through the ListAdapter's ids and rowStyles.
 */
package jp.quasatro.pssalpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.learn.ui.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import androidx.appcompat.view.menu.MenuBuilder;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class QuestionListTest {
    @Test
    public void listsTheSetInBothOrdersAndSpeaksATappedRow() {
        PssAlphaActivity main = AppRunner.launch().get();
        LearningActivity learning = AppRunner.startSession(main);
        int missed = learning.currentQid;
        AppRunner.choose(learning, false);
        // The first question is missed once before its right pick, so it holds the only wrong
        // first reply.
        AppRunner.choose(learning, true);
        AppRunner.answerAllRight(learning);

        // Takes the earlier started intent off the main screen's queue, so the next read returns
        // the icon's intent.
        AppRunner.nextStarted(main);
        main.findViewById(R.id.iconImageView).performClick();
        Intent intent = AppRunner.nextStarted(main);
        QuestionListActivity list = Robolectric.buildActivity(QuestionListActivity.class, intent).setup().get();
        AppRunner.idle(100);
        assertEquals("基本英単語 レベル1の問題一覧", list.getSupportActionBar().getTitle().toString());

        // by accuracy: the header row, then the missed question in red, the right ones in blue
        ListView listView = list.findViewById(R.id.ListView01);
        ListAdapter adapter = (ListAdapter) listView.getAdapter();
        // The header row plus the set's 15 questions.
        assertEquals(16, adapter.getCount());
        assertEquals(-1, (int) adapter.ids.get(0));
        assertEquals("正解/不正解", adapter.rowStyles.get(0).text);
        assertEquals(missed, (int) adapter.ids.get(1));
        assertEquals("× 0%", adapter.rowStyles.get(1).text);
        assertEquals(Color.rgb(208, 34, 34), adapter.rowStyles.get(1).color);
        assertEquals("○ 100%", adapter.rowStyles.get(2).text);
        assertEquals(Color.rgb(16, 16, 208), adapter.rowStyles.get(2).color);
        assertEquals("", adapter.rowStyles.get(15).text);
        View row = listView.getChildAt(1);
        assertTrue(((TextView) row.findViewById(R.id.body_text)).getText().toString().contains("【"));

        // the last row of this order is spoken too; the header row speaks nothing
        AppRunner.idle(100);
        listView.setSelection(15);
        AppRunner.idle(100);
        // Only visible rows have child views, so the child index is the position minus the first
        // visible position.
        listView.performItemClick(listView.getChildAt(15 - listView.getFirstVisiblePosition()), 15, 15);
        AppRunner.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "発音の確認").performClick();
        assertEquals(list.dao.getQuestion(adapter.ids.get(15)).answer, shadowOf(list.tts).getLastSpokenText());
        listView.setSelection(0);
        AppRunner.idle(100);
        // Row 0 is the header, whose id is -1.
        listView.performItemClick(listView.getChildAt(0), 0, 0);
        AppRunner.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "発音の確認").performClick();
        assertEquals(list.dao.getQuestion(adapter.ids.get(15)).answer, shadowOf(list.tts).getLastSpokenText());

        // Builds and prepares the options menu directly, so the checked state of each order item
        // can be read.
        MenuBuilder menu = new MenuBuilder(list);
        list.onCreateOptionsMenu(menu);
        list.onPrepareOptionsMenu(menu);
        // Item 10 is the accuracy order, checked by default; choosing item 9 switches to the other
        // order.
        assertTrue(menu.findItem(10).isChecked());
        list.onOptionsItemSelected(menu.findItem(9));
        list.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(9).isChecked());
        adapter = (ListAdapter) listView.getAdapter();
        // This order has no header row: 15 rows, the first being question 1001.
        assertEquals(15, adapter.getCount());
        assertEquals(1001, (int) adapter.ids.get(0));
        AppRunner.idle(100);

        listView.performItemClick(listView.getChildAt(2), 2, 2);
        AppRunner.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "発音の確認").performClick();
        // The third row of this order speaks its answer, here "run".
        assertEquals("run", shadowOf(list.tts).getLastSpokenText());

        list.findViewById(R.id.backButton).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void aSessionListByAccuracyHoldsOnlyTheSessionQuestions() {
        PssAlphaActivity main = AppRunner.launch().get();
        AppRunner.answerAllRight(AppRunner.startSession(main));
        LearningActivity second = AppRunner.startSession(main);
        second.findViewById(R.id.menuButton).performClick();
        AppRunner.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "問題一覧").performClick();
        QuestionListActivity list = Robolectric.buildActivity(QuestionListActivity.class, AppRunner.nextStarted(second)).setup().get();
        ListAdapter adapter = (ListAdapter) ((ListView) list.findViewById(R.id.ListView01)).getAdapter();
        // A session list has the header plus one row per session question, and none of the set's
        // other questions.
        assertEquals(second.qidList.length + 1, adapter.getCount());
        for (int qid : second.qidList) {
            assertTrue(adapter.ids.contains(qid));
        }
    }
}
