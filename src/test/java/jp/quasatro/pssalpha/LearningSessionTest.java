/*
 * Drives whole learning sessions from the main screen with AppRunner, then checks what the
 * learning screen shows and what lands in the database afterwards. Each test starts from the main
 * activity built in setUp and reads its open database through the same db handle, so each count is
 * taken right after the actions that write it. The tests cover the four-choice, card and
 * English-first modes, speech and the in-session menu, quitting early, and the start of a new
 * round once a set is fully looped.
 */
package jp.quasatro.pssalpha;

import static jp.quasatro.pssalpha.AppRunner.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LearningSessionTest {
    private PssAlphaActivity main;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        // a 3 s answer limit, one of the settings screen's choices
        PreferenceManager.getDefaultSharedPreferences(AppRunner.context()).edit()
                .putString("TimeoutMsecNormalReply", "3000").commit();
        // The launch comes only after the preference is committed, so the session built from this
        // activity reads the 3000 ms limit.
        main = AppRunner.launch().get();
        db = main.db;
    }

    @Test
    public void fourChoiceSessionWithAMissAndATimeoutIsLogged() {
        LearningActivity learning = AppRunner.startSession(main);
        // Mode 3 is what a session starts in when no learn mode is chosen. In this test
        // screenState reads 4 after a right first pick, 3 while a miss waits for the right choice,
        // and 2 after that right choice.
        assertEquals(3, learning.learnMode);
        int[] qids = learning.qidList;
        assertEquals(10, qids.length);

        AppRunner.choose(learning, true);
        assertEquals(4, learning.screenState);
        learning.findViewById(R.id.nextButton).performClick();
        // Lets the next question's timed steps run before it is answered.
        AppRunner.idle(1100);

        int missed = learning.currentQid;
        AppRunner.choose(learning, false);
        assertEquals(3, learning.screenState);
        assertEquals(View.VISIBLE, learning.findViewById(R.id.detail1Button).getVisibility());
        AppRunner.choose(learning, false);
        assertEquals("a wrong pick waits for the right one", 3, learning.screenState);
        AppRunner.choose(learning, true);
        assertEquals(2, learning.screenState);

        int timedOut = learning.currentQid;
        // No pick is made, so the limit set in setUp runs out and the screen reaches the same
        // state a miss leaves.
        AppRunner.waitFor(() -> learning.screenState == 3);
        AppRunner.choose(learning, true);

        // two first-round misses: each is asked twice more, in [M1] and [M2]
        ProgressBar progress = learning.findViewById(R.id.learningProgressBar);
        // Worked out: 10 first-round questions + 2 misses * 2 loop rounds = 14 steps.
        assertEquals(qids.length + 2 * 2, progress.getMax());
        AppRunner.answerAllRight(learning);
        assertEquals("学習終了！お疲れ様でした！", ((TextView) learning.findViewById(R.id.messageTextView)).getText().toString());
        ListView list = learning.findViewById(R.id.ListView01);
        // The list holds one row more than the ten questions asked.
        assertEquals(qids.length + 1, list.getAdapter().getCount());
        // One mark for each time the missed question was asked: the first-round miss, then the two
        // loop rounds answered right.
        assertEquals("×○○", learning.markHistory.get(missed));

        int lid = learning.logId;
        assertEquals(1, count(db, "SELECT COUNT(*) FROM daily_log WHERE lid=?", "" + lid));
        // There is one row per session question, not one per asking, even for the questions asked
        // three times.
        assertEquals(10, count(db, "SELECT COUNT(*) FROM daily_question_log"));
        // Every question of the session is now recorded as looped under this log id.
        assertEquals(10, count(db, "SELECT COUNT(*) FROM looped_questions WHERE lid=?", "" + lid));
        assertEquals(1, count(db, "SELECT nRun FROM element_log WHERE lid=?", "" + lid));
        for (int qid : new int[]{missed, timedOut}) {
            // A miss and a timeout are logged alike: one wrong first reply and two right replies
            // from the loop rounds.
            assertEquals(1, count(db, "SELECT ni1 FROM question_log WHERE qid=? AND mid=3", "" + qid));
            assertEquals(2, count(db, "SELECT nc2 FROM question_log WHERE qid=? AND mid=3", "" + qid));
            assertTrue(count(db, "SELECT LastMistakeTimeOnFirstReply FROM question_log WHERE qid=?", "" + qid) > 0);
        }
        // Eight of the ten first replies were right; the two missed questions add none.
        assertEquals(8, count(db, "SELECT SUM(nc1) FROM question_log"));

        // 終了 returns to the main screen, whose statistics show the session
        learning.findViewById(R.id.exitButton).performClick();
        assertTrue(learning.isFinishing());
        // The result is handed to the main screen by hand, and its statistics are read after the
        // idle that follows.
        shadowOf(main).receiveResult(new Intent(main, LearningActivity.class), Activity.RESULT_OK, null);
        AppRunner.idle(100);
        // 10 of the set's 15 questions are looped, so 10 / 15 = 66.7%. The accuracy line below is
        // 8 right out of 10 first replies.
        assertTrue(((TextView) main.findViewById(R.id.accomplishInfoTextView)).getText().toString().startsWith("進捗:66.7% (10/15問)"));
        assertTrue(((TextView) main.findViewById(R.id.logInfoTextView)).getText().toString().contains("正解率:80.0% (8/10問)"));
        assertEquals(10, ((ProgressBar) main.findViewById(R.id.accomplishProgressBar)).getProgress());
        assertEquals(View.VISIBLE, main.findViewById(R.id.testTypeButton).getVisibility());

        // the priority test asks the least known answered questions and loops nothing new
        main.findViewById(R.id.testTypeButton).performClick();
        assertEquals("優先順位テスト", ((TextView) main.findViewById(R.id.testTypeButton)).getText().toString());
        ((Spinner) main.findViewById(R.id.questionCountSpinner)).setSelection(0);
        // Count spinner position 0 gives a five-question session.
        LearningActivity priority = AppRunner.startSession(main);
        assertEquals(PssAlphaActivity.TestType.PriorityTest, priority.testType);
        assertEquals(5, priority.qidList.length);
        int[] asked = priority.qidList.clone();
        Arrays.sort(asked);
        // binarySearch needs the sorted copy. Both first-round misses must be among the five
        // questions asked.
        assertTrue(Arrays.binarySearch(asked, missed) >= 0 && Arrays.binarySearch(asked, timedOut) >= 0);
        AppRunner.answerAllRight(priority);
        // Still 10, because the priority test loops nothing new. It does count as a run, though,
        // so nRun rises to 2.
        assertEquals(10, count(db, "SELECT COUNT(*) FROM looped_questions WHERE lid=?", "" + lid));
        assertEquals(2, count(db, "SELECT nRun FROM element_log WHERE lid=?", "" + lid));
        // The missed question had no right first reply before. The priority round adds its first
        // one, so nc1 is 1.
        assertEquals(2, count(db, "SELECT nc1 FROM question_log WHERE qid=? AND mid=3", "" + missed) + 1);
    }

    @Test
    public void cardAndEnglishToJapaneseModesRecordTheirOwnLogs() {
        Spinner learnMode = main.findViewById(R.id.learnModeSpinner);
        // Position 2 selects card mode, recorded as learnMode 5. The idle lets the selection take
        // effect before the session starts.
        learnMode.setSelection(2);
        AppRunner.idle(100);
        LearningActivity card = AppRunner.startSession(main);
        assertEquals(5, card.learnMode);
        TextView question = card.findViewById(R.id.questionTextView);
        String english = question.getText().toString();
        card.findViewById(R.id.flipCardButton).performClick();
        // After a flip, the button offers to show the question again and the text view holds the
        // other side.
        assertEquals("問題表示", ((TextView) card.findViewById(R.id.flipCardButton)).getText().toString());
        assertFalse(english.equals(question.getText().toString()));
        int missed = card.currentQid;
        // The NG button counts as a miss, so card mode loops the question just as a four-choice
        // miss is looped, but under mid 5.
        card.findViewById(R.id.ngCardButton).performClick();
        AppRunner.answerAllRight(card);
        assertEquals(1, count(db, "SELECT ni1 FROM question_log WHERE qid=? AND mid=5", "" + missed));
        assertEquals(2, count(db, "SELECT nc2 FROM question_log WHERE qid=? AND mid=5", "" + missed));

        // Position 1 is the English-first mode, learnMode 1, whose question text is lowercase
        // English letters and spaces.
        learnMode.setSelection(1);
        AppRunner.idle(100);
        LearningActivity englishFirst = AppRunner.startSession(main);
        assertEquals(1, englishFirst.learnMode);
        String shown = ((TextView) englishFirst.findViewById(R.id.questionTextView)).getText().toString();
        assertTrue(shown.matches("[a-z ]+"));
        AppRunner.answerAllRight(englishFirst);
        // All ten right first replies are logged under mid 1, apart from the mode-5 rows written
        // above.
        assertEquals(10, count(db, "SELECT COUNT(*) FROM question_log WHERE mid=1 AND nc1=1"));
    }

    @Test
    public void speechAndTheMenuEntries() {
        ((Spinner) main.findViewById(R.id.learnModeSpinner)).setSelection(1);
        AppRunner.idle(100);
        LearningActivity learning = AppRunner.startSession(main);
        learning.findViewById(R.id.speakButton).performClick();
        // The first tap asks for a TTS data check instead of speaking at once; speech comes only
        // after the PASS result.
        Intent check = AppRunner.nextStarted(learning);
        assertEquals("android.speech.tts.engine.CHECK_TTS_DATA", check.getAction());
        shadowOf(learning).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        String answer = learning.choiceQuestions[learning.correctChoiceIndex].answer;
        // The spoken text is the answer of the correct choice.
        assertEquals(answer, shadowOf(learning.tts).getLastSpokenText());
        // A long press asks whether to speak automatically, and confirming stores AutoPlayTTS as
        // true.
        learning.findViewById(R.id.speakButton).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle(10);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(learning).getBoolean("AutoPlayTTS", false));

        learning.findViewById(R.id.menuButton).performClick();
        AppRunner.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "問題一覧").performClick();
        Intent list = AppRunner.nextStarted(learning);
        assertEquals(QuestionListActivity.class.getName(), list.getComponent().getClassName());
        // The list screen receives exactly this session's question ids and shows them plus one
        // more row.
        assertTrue(Arrays.equals(learning.qidList, list.getIntArrayExtra("QID_LIST")));
        QuestionListActivity sessionList = org.robolectric.Robolectric.buildActivity(QuestionListActivity.class, list).setup().get();
        assertEquals("学習中の問題一覧", sessionList.getSupportActionBar().getTitle().toString());
        assertEquals(learning.qidList.length + 1, ((ListView) sessionList.findViewById(R.id.ListView01)).getAdapter().getCount());
        learning.findViewById(R.id.menuButton).performClick();
        AppRunner.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "設定").performClick();
        Intent config = AppRunner.nextStarted(learning);
        // Settings opened from a session carry mode 1, which SettingsTest shows has no その他 group.
        assertEquals(1, config.getIntExtra("CONFIG_MODE", 0));
    }

    @Test
    public void quittingFromTheMenuRecordsNothing() {
        LearningActivity learning = AppRunner.startSession(main);
        // One answer is given before quitting, so anything logged mid-session would show up below.
        AppRunner.choose(learning, true);
        learning.findViewById(R.id.menuButton).performClick();
        AppRunner.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "終了").performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle(10);
        assertTrue(learning.isFinishing());
        // Ending from the menu writes neither the session log nor the per-question log.
        assertEquals(0, count(db, "SELECT COUNT(*) FROM daily_log"));
        assertEquals(0, count(db, "SELECT COUNT(*) FROM question_log"));
    }

    @Test
    public void aNewRoundStartsOnceEverySetQuestionIsLooped() {
        // Builds what a session leaves once every question of set 101 has been looped: an
        // element_log row with nRun 1 and nAccomplish 0, and all of the set's qids in
        // looped_questions.
        int lid = new app.db.LearningDao(db).getOrCreateLogId(0, 101, 3);
        db.execSQL("INSERT INTO element_log VALUES(?, 0, 1, 0, 0, 0, '', '')", new Object[]{lid});
        db.execSQL("INSERT INTO looped_questions SELECT ?, qid FROM section WHERE sid=101", new Object[]{lid});
        LearningActivity learning = AppRunner.startSession(main);
        // Starting a session on a fully looped set counts one accomplishment and empties the loop
        // record, so a fresh ten-question round begins.
        assertEquals(1, count(db, "SELECT nAccomplish FROM element_log WHERE lid=?", "" + lid));
        assertEquals(0, count(db, "SELECT COUNT(*) FROM looped_questions WHERE lid=?", "" + lid));
        assertEquals(10, learning.qidList.length);
    }
}
