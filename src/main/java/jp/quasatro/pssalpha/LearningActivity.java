/*
 * Runs one study session over the question ids passed in by the launching intent, either as
 * four-choice quizzes (learnMode 1 or 3) or as flashcards (learnMode 5). onCreate reads the
 * extras, opens the database, queues every id in pendingQids, prepares per-question log records
 * and wires up the buttons, text-to-speech and a 30 ms polling timer. User taps and countdown
 * timeouts set answerResult and call recordAnswer. recordAnswer logs the answer and moves
 * screenState; through nextQuestion and pickNextQuestion it also advances phase as wrong answers
 * are requeued. updateView then redraws every widget from phase, screenState and learnMode, and
 * when the session ends recordAnswer writes the collected counts and times to the database in one
 * transaction.
 */
package jp.quasatro.pssalpha;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.global.AppLog;
import app.learn.ui.ActivityBinding;
import app.learn.ui.DatabaseHelper;
import app.learn.ui.DismissListener;
import app.learn.ui.FinishListener;
import app.learn.ui.ListAdapter;
import app.learn.ui.StateIndex;
import app.learn.ui.TtsLocaleKt;
import app.db.ElementLogStats;
import app.db.IntPair;
import app.db.LearningDao;
import app.db.Question;
import app.learn.ui.db.QuestionLogStats;
import app.db.ReplyCounts;
import app.progress.DrawableUtilsKt;
import app.fontsize.FontSizeDialog;
import app.settings.AppSettings;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import jp.quasatro.pssalpha.config.ConfigActivity;
import jp.quasatro.pssalpha.view.MyListView;

import ui.popup.grid.menu.DialogItem;
import ui.popup.grid.menu.DialogWrapper;

/**
 * Learning activity
 */
public class LearningActivity extends AppCompatActivity {

    /** Phase (1..4, 4:終了) */
    public int phase = 1;

    /**
     * Panel backgrounds that updateView picks by phase. Because they are static, every instance of
     * the activity shares the same drawable objects.
     */
    public static final GradientDrawable bgIdle = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {0xffffffee, 0xffffffcc, 0xffffffcc} );
    public static final GradientDrawable bgWaiting = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {0xffeeffff, 0xffc0ffff, 0xffc0ffff} );
    public static final GradientDrawable bgAnswered = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {0xffffffff, 0xffe0ffff, 0xffe0ffff} );

    /** 画面状態 1:開始 2:問題解答待ち 3:不正解(正解選択待ち) 4:正解表示中 5:学習終了 */
    public int screenState = 1;

    /** 問題/解答表裏状態(mid=5の場合に利用) true:問題側表示中  false:解答側表示中  */
    public boolean showAnswerSide = true;

    /**
     * Study-log id from the LOG_ID extra. At the end of the session recordAnswer uses it as lid
     * for the daily_log, element_log and looped_questions rows.
     */
    public int logId = 0;

    // ---- 状態
    /** 学習モード 1,3:選択肢 5:フラッシュカード */
    public int learnMode = 0;
    /**
     * Id from the EID extra, passed on unchanged to QuestionListActivity from the menu.
     */
    public int eid = 0;

    /** 学習対象問題IDリスト */
    public int[] qidList = null;

    /**
     * Taken from the TEST_TYPE extra. Only NormalTest sessions add their questions to
     * looped_questions when the session ends.
     */
    public PssAlphaActivity.TestType testType = PssAlphaActivity.TestType.NormalTest;

    /** 現在扱っている問題ID */
    public int currentQid = 0;

    /** 現在表示されている選択肢問題の正解の選択肢位置[0..3]  */
    public int correctChoiceIndex = 0;

    /** 学習チェック用  */
    public ArrayList<Integer> pendingQids = new ArrayList<Integer>();
    /**
     * Ids answered wrongly in the current pass. Once the queue runs dry, nextQuestion moves them
     * back into pendingQids and clears this list.
     */
    public ArrayList<Integer> wrongQids = new ArrayList<Integer>();
    /**
     * Ids missed during phase 1. This list is never cleared: it sizes the progress bar and is
     * replayed once more in the pass that follows the retries.
     */
    public ArrayList<Integer> firstWrongQids = new ArrayList<Integer>();

    /** 選択肢４つに対応する問題ID（不正解肢は他の問題、足りなければ-1） */
    private static final int NUM_CHOICES = 4;
    /**
     * Filled by pickNextQuestion. The slot at correctChoiceIndex holds currentQid; the others hold
     * random different ids from qidList, or -1 when too few exist. With qidList {5, 8} and
     * currentQid 8, one slot gets 5 and two slots get -1.
     */
    public int[] choiceQids = new int[NUM_CHOICES];

    /** 選択肢N個分の問題データ */
    public Question[] choiceQuestions = new Question[NUM_CHOICES];

    // DailyLog用変数
    public ReplyCounts dailyLog = new ReplyCounts();                           //!< 日次ログ
    /**
     * One stats record per distinct qid, created in onCreate. recordAnswer bumps the first-pass or
     * later-pass counters and the reply seconds, then writes them to daily_question_log and
     * question_log at the end.
     */
    public HashMap<Integer, QuestionLogStats> questionLogs = new HashMap<>();            //!< 各問題ごとの日次問題ログ
    /**
     * Per qid, first holds the Unix second of the latest answer and second holds the Unix second
     * of the latest phase-1 miss. Both values are written to question_log.
     */
    public HashMap<Integer, IntPair> lastStudyTimes = new HashMap<>();            //!< 各問題ごとの問題ログに書き込む「前回回答日」など
    /**
     * Set when a question starts waiting for an answer. recordAnswer subtracts it from the current
     * time to get the reply time.
     */
    public long questionStartMillis = 0;       ///!< 各問題開始時のUnix Time[msec]
    /**
     * Per qid, a string of ○ and × marks, one appended for each answer given in the answer-wait
     * state; for example "×○" means a miss followed by a hit. The end screen lists these strings
     * and colors any row containing × red.
     */
    public HashMap<Integer, String> markHistory = new HashMap<>();

    /**
     * Opened in onCreate and closed in onDestroy. db is the writable handle that LearningDao wraps
     * and that brackets the end-of-session transaction.
     */
    public DatabaseHelper dbHelper = null;
    public SQLiteDatabase db = null;
    public LearningDao questionDao = null;

    /**
     * Request codes matched in onActivityResult. The question-list screen is launched with code 1,
     * which has no case there.
     */
    private static final int CONFIG_REQUEST_CODE = 2;
    private static final int TTS_RECHECK_REQUEST_CODE = 3;

    /**
     * Index i in this array is choice slot i, matching choiceQids, choiceQuestions and
     * correctChoiceIndex. detailButtonIds runs parallel to it, so detail button i describes choice
     * i.
     */
    public static final int[] choiceButtonIds = {
            R.id.sel1Button, R.id.sel2Button, R.id.sel3Button, R.id.sel4Button
    };
    public static final int[] detailButtonIds = {
            R.id.detail1Button, R.id.detail2Button, R.id.detail3Button, R.id.detail4Button
    };


    /**
     * Created along with the activity on the main thread, so the timer ticks, delayed button
     * reveals and deferred dialogs posted to it all run on the UI thread.
     */
    public final Handler handler = new Handler();

    /**
     * Engine created in onCreate and shut down in onDestroy. speakQuestion does nothing once it is
     * null.
     */
    public TextToSpeech tts = null;
    /**
     * Set only after the CHECK_TTS_DATA activity reports that voice data is present. Until then
     * the speak button runs that check instead of speaking, while auto-play calls speakQuestion
     * regardless.
     */
    public boolean ttsReady = false;
    /**
     * Limits the silent or vibrate ringer warning to one toast per activity instance.
     */
    public boolean volumeWarningShown = false;

    /**
     * Countdown state read by the 30 ms timer. While countdownRunning is true, the time elapsed
     * since countdownStartMillis is scaled against countdownMillis, and reaching countdownMillis
     * triggers the timeout for the current screen state.
     */
    public Timer countdownTimer = null;
    public long countdownStartMillis = 0;
    public int countdownMillis = 1000;
    public boolean countdownRunning = false;

    /**
     * Preference values copied in by loadPreferences. A long-press on the speak button flips
     * autoPlayTts in place and saves it.
     */
    public final AppSettings settings = new AppSettings();


    /**
     * Shared by the four choice buttons and the give-up button. Every tap starts out as wrong. It
     * becomes correct only when it lands on the slot at correctChoiceIndex in the answer-wait or
     * wrong-answer state; recordAnswer then decides what the result means in the current state.
     */
    public final View.OnClickListener choiceClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // 選択肢位置を取得
            int selectedIndex = -1;
            // The give-up button matches none of these ids, so selectedIndex stays -1. That never
            // equals correctChoiceIndex (0..3), so giving up counts as a wrong answer.
            for (int i = 0; i < NUM_CHOICES; i++) {
                if (v.getId() == choiceButtonIds[i]) {
                    selectedIndex = i;
                    break;
                }
            }

            AppLog.info("selected: " + selectedIndex);

            // 回答判定＆回答記録
            answerResult = 2;

            // In the correct-answer state no case applies and answerResult stays 2. recordAnswer
            // moves on to the next question in that state regardless of the result.
            switch (StateIndex.of(screenState)) {
                case 1: // 問題解答待ち
                case 2: // 不正解(正解選択待ち)
                    if ( selectedIndex == correctChoiceIndex ) {
                        answerResult = 1;
                    } else {
                        answerResult = 2;
                    }
                    break;
            }

            // 回答結果を記録
            recordAnswer();
            // recordAnswer has already changed screenState, so the redraw shows the new state.
            updateView();
        }
    };

    /**
     * Opens the explanation for one choice. The countdown is stopped first so that a timeout
     * cannot change the screen while the dialog is open.
     */
    public final View.OnClickListener detailClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            cancelCountdown();

            // Falls back to slot 0 if the view matches none of the detail ids.
            int selectedIndex = 0;
            for (int i = 0; i < NUM_CHOICES; i++) {
                if (v.getId() == detailButtonIds[i]) {
                    selectedIndex = i;
                    break;
                }
            }
            AppLog.info("detail: " + selectedIndex);

            showDetailDialog(LearningActivity.this, v, selectedIndex);
        }
    };

    /**
     * Builds a one-item popup anchored at v. Its text is the choice's answer followed by its
     * expandPosTags output, and the item's DismissListener is handed the dialog.
     */
    public static void showDetailDialog(LearningActivity activity, View v, int selectedIndex) {
        DialogWrapper dialog = new DialogWrapper(v, activity);
        String dialogMessage = "";
        Question q = activity.choiceQuestions[selectedIndex];
        // A slot set to -1 by pickNextQuestion may have no question; in that case the popup text
        // stays empty.
        if (q != null) {
            dialogMessage =  "";
            dialogMessage += q.answer + "\n";
            dialogMessage += "\n";
            dialogMessage += q.expandPosTags();
            dialogMessage += "\n";
        }

        DialogItem item = new DialogItem();
        item.title = dialogMessage;
        item.action = new DismissListener(activity, dialog);

        dialog.items.add(item);
        dialog.columns = 4;
        dialog.setLayoutMode(2);
        dialog.show();
    }


    /**
     * Redraws the whole screen from phase, screenState and learnMode. It is called after every
     * state change, so each widget's visibility, text and enabled state is set here rather than
     * where the state changes.
     */
    public final void updateView() {
        // 背景色はフェイズごとに決定
        final LinearLayout layout = (LinearLayout) findViewById(R.id.baseLinearLayout);
        // Only the first three phase labels set a background; any other phase keeps the one
        // already set.
        switch (StateIndex.of(phase)) {
            case 0:
                layout.setBackgroundDrawable(bgIdle);
                break;

            case 1:
                layout.setBackgroundDrawable(bgWaiting);
                break;

            case 2:
                layout.setBackgroundDrawable(bgAnswered);
                break;
        }

        // MessageTextView
        String message = "";
        // Prompt for each screen state. In the answer wait it depends on learnMode, and a mode
        // other than 1, 3 or 5 leaves it empty.
        switch (StateIndex.of(screenState)) {
            case 0: // 開始アニメーション
                message = "まもなく始まります！";
                break;

            case 1: // 問題解答待ち
                switch (learnMode) {
                    case 1:
                    case 3:
                        message = "正解を選んでください";
                        break;

                    case 5 :
                        message = "カードをひっくり返して覚えましょう";
                        break;
                }
                break;

            case 2: // 不正解(正解選択待ち)
                message = "不正解！正解を選んでください";
                break;

            case 3: // 正解表示中
                message = "正解！";
                break;

            case 4: // 学習終了
                message = "学習終了！お疲れ様でした！";
                break;
        }
        TextView messageTextView = (TextView) findViewById(R.id.messageTextView);
        messageTextView.setText(message);

        // Icon
        ImageView iconImageView = (ImageView) findViewById(R.id.iconImageView);
        int iconId = 0;
        switch (StateIndex.of(screenState)) {
            case 0: // 開始アニメーション
                iconId = R.drawable.pss_9 ;
                break;

            case 1: // 問題解答待ち
                iconId = R.drawable.pss_1 ;
                break;

            case 2: // 不正解(正解選択待ち)
                iconId = R.drawable.pss_11 ;
                break;

            case 3: // 正解表示中
                iconId = R.drawable.pss_6 ;
                break;

            case 4: // 学習終了
                iconId = R.drawable.pss_12 ;
                break;
        }
        iconImageView.setImageResource(iconId);

        // menuButton
        final ImageButton menuButton = (ImageButton) findViewById(R.id.menuButton);
        // The menu button is hidden during the start countdown and on the end screen. On the end
        // screen showMenu anchors the popup to the exit button instead.
        switch (StateIndex.of(screenState)) {
            case 0: // 開始アニメーション
                menuButton.setVisibility(View.GONE);
                break;

            case 1: // 問題解答待ち
            case 2: // 不正解(正解選択待ち)
            case 3: // 正解表示中
                menuButton.setVisibility(View.VISIBLE);
                break;

            case 4: // 学習終了
                menuButton.setVisibility(View.GONE);
                break;
        }

        // exitButton
        final Button exitButton = (Button) findViewById(R.id.exitButton);
        switch (StateIndex.of(screenState)) {
            case 0: // 開始アニメーション
            case 1: // 問題解答待ち
            case 2: // 不正解(正解選択待ち)
            case 3: // 正解表示中
                exitButton.setVisibility(View.GONE);
                break;

            case 4: // 学習終了
                exitButton.setVisibility(View.VISIBLE);
                break;
        }

        // speakButton
        final ImageButton speakButton = (ImageButton) findViewById(R.id.speakButton);
        // In mode 3 the speak button is hidden while waiting for an answer. speakQuestion reads
        // the correct choice's answer aloud, and in that mode that text is printed on one of the
        // choice buttons. After the answer the button is shown again.
        switch (StateIndex.of(screenState)) {
            case 0: // 開始アニメーション
                speakButton.setVisibility(View.GONE);
                break;

            case 1: // 問題解答待ち
                switch (learnMode) {
                    case 3:
                        speakButton.setVisibility(View.GONE);
                        break;
                    case 5:
                        speakButton.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        speakButton.setVisibility(View.VISIBLE);
                        break;
                }
                break;

            case 2: // 不正解(正解選択待ち)
            case 3: // 正解表示中
                if (learnMode == 3) {
                    speakButton.setVisibility(View.VISIBLE);
                }
                break;

            case 4: // 学習終了
                speakButton.setVisibility(View.GONE);
                break;
        }

        // nextButton
        final Button nextButton = (Button) findViewById(R.id.nextButton);
        // Next appears only in the correct-answer state, which is where its listener advances.
        switch (StateIndex.of(screenState)) {
            case 0: // 開始アニメーション
            case 1: // 問題解答待ち
            case 2: // 不正解(正解選択待ち)
                nextButton.setVisibility(View.GONE);
                break;

            case 3: // 正解表示中
                nextButton.setVisibility(View.VISIBLE);
                break;

            case 4: // 学習終了
                nextButton.setVisibility(View.GONE);
                break;
        }


        // 問題用テキスト
        String questionTextStr = "";
        switch (StateIndex.of(screenState)) {
            case 0: // 開始アニメーション
            case 4: // 学習終了
                questionTextStr = "";
                break;

            default:
                // In mode 1 the prompt is the correct question's answer text and the choices show
                // expandPosTags output; mode 3 swaps the two. Mode 5 starts on the answer text,
                // which is the front side that flipCard turns over.
                Question q = choiceQuestions[correctChoiceIndex];
                if (q != null) {
                    switch (learnMode) {
                        case 1:
                            questionTextStr = q.answer ;
                            break;

                        case 3:
                            questionTextStr = q.expandPosTags() ;
                            break;

                        case 5: // フラッシュカード
                            questionTextStr = q.answer ;
                            break;
                    }
                }
                break;
        }

        // 問題用テキスト
        TextView questionTextView = (TextView) findViewById(R.id.questionTextView);
        questionTextView.setText(questionTextStr);

        // 学習終了時は問題欄を隠す
        RelativeLayout relativeLayoutForQuestion = (RelativeLayout) findViewById(R.id.relativeLayoutForQuestion);
        // Only the finished value 5 hides the question panel.
        if (screenState != 5) {
            relativeLayoutForQuestion.setVisibility(View.VISIBLE);
        } else {
            relativeLayoutForQuestion.setVisibility(View.GONE);
        }


        // Modes 1 and 3 use the choice buttons. Any other mode hides the choice rows in the else
        // branch.
        if (learnMode == 3 || learnMode == 1) {
            // giveupButton
            Button giveupButton = (Button) findViewById(R.id.giveupButton);
            Button choiceButton;
            switch (StateIndex.of(screenState)) {
                case 0: // 開始アニメーション
                case 4: // 学習終了
                    for (int i = 0; i < NUM_CHOICES; i++) {
                        choiceButton = (Button) findViewById(choiceButtonIds[i]);
                        choiceButton.setVisibility(View.GONE);
                        choiceButton = (Button) findViewById(detailButtonIds[i]);
                        choiceButton.setVisibility(View.GONE);
                    }
                    giveupButton.setVisibility(View.GONE);
                    break;

                case 1: // 問題解答待ち
                    for (int i = 0; i < NUM_CHOICES; i++) {
                        choiceButton = (Button) findViewById(choiceButtonIds[i]);
                        choiceButton.setVisibility(View.INVISIBLE);
                        choiceButton.setEnabled(true);  // 表示されるまで遅延する可能性があるので先にここでenableしておく
                        // The gradient is restored here because the wrong and correct states
                        // repaint the correct button with a flat color.
                        choiceButton.setBackgroundDrawable(choiceButtonBackground);

                        choiceButton = (Button) findViewById(detailButtonIds[i]);
                        choiceButton.setVisibility(View.GONE);
                    }

                    // 分からない
                    giveupButton.setVisibility(View.INVISIBLE);
                    giveupButton.setEnabled(true);
                    giveupButton.setBackgroundDrawable(giveupButtonBackground);

                    // 選択肢ボタンの表示を遅延させる
                    int delayMillis = settings.selectionShowDelayMs;
                    // With a delay of 0 the buttons appear at once. Otherwise they stay INVISIBLE,
                    // keeping their layout space, and a posted runnable reveals them after
                    // selectionShowDelayMs (1000 ms by default).
                    if (delayMillis == 0) {
                        for (int i = 0; i < NUM_CHOICES; i++) {
                            choiceButton = (Button) findViewById(choiceButtonIds[i]);
                            choiceButton.setVisibility(View.VISIBLE);
                        }
                        giveupButton.setVisibility(View.VISIBLE);
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < NUM_CHOICES; i++) {
                                    Button choiceButton = (Button) findViewById(choiceButtonIds[i]);
                                    choiceButton.setVisibility(View.VISIBLE);
                                }
                                final Button giveupButton = (Button) findViewById(R.id.giveupButton);
                                giveupButton.setVisibility(View.VISIBLE);
                            }
                        }, delayMillis);
                    }

                    break;

                case 2: // 不正解(正解選択待ち)
                    for (int i = 0; i < NUM_CHOICES; i++) {
                        choiceButton = (Button) findViewById(choiceButtonIds[i]);
                        // After a wrong answer the correct slot is tinted and every detail button
                        // appears. The choice buttons stay enabled so the user can still tap the
                        // correct one to move on.
                        if (correctChoiceIndex == i) {
                            choiceButton.setBackgroundColor(Color.rgb(255, 192, 192));
                        }

                        choiceButton = (Button) findViewById(detailButtonIds[i]);
                        choiceButton.setVisibility(View.VISIBLE);
                    }
                    giveupButton.setVisibility(View.INVISIBLE);
                    break;

                case 3: // 正解表示中
                    for (int i = 0; i < NUM_CHOICES; i++) {
                        choiceButton = (Button) findViewById(choiceButtonIds[i] );
                        choiceButton.setVisibility(View.VISIBLE);
                        // In the correct state only the correct button stays enabled. Tapping it,
                        // tapping Next or a next-question timeout advances to the next question.
                        if (correctChoiceIndex == i) {
                            choiceButton.setEnabled(true);
                            choiceButton.setBackgroundColor(Color.rgb(255, 192, 192));
                        } else {
                            choiceButton.setEnabled(false);
                        }
                        choiceButton = (Button) findViewById(detailButtonIds[i] );
                        choiceButton.setVisibility(View.VISIBLE);
                    }
                    giveupButton.setVisibility(View.INVISIBLE);
                    break;
            }

            // Choice Buttons
            switch (StateIndex.of(screenState)) {
                case 0: // 開始アニメーション
                    for (int i = 0; i < NUM_CHOICES; i++) {
                        choiceButton = (Button) findViewById(choiceButtonIds[i] );
                        choiceButton.setText("");
                    }
                    break;

                case 1: // 問題解答待ち
                    for (int i = 0; i < NUM_CHOICES; i++) {
                        choiceButton = (Button) findViewById(choiceButtonIds[i] );

                        // Choice labels show the side opposite the prompt: answer text in mode 3,
                        // expandPosTags output in mode 1. An empty slot gets a blank label.
                        Question q = choiceQuestions[i];
                        if (q != null) {
                            switch (learnMode) {
                                case 3:
                                    choiceButton.setText(q.answer);
                                    break;
                                case 1:
                                    choiceButton.setText(q.expandPosTags());
                                    break;
                            }
                        } else {
                            choiceButton.setText("");
                        }
                    }
                    break;

                case 2: // 不正解(正解選択待ち)
                case 3: // 正解表示中
                    for (int i = 0; i < NUM_CHOICES; i++) {
                        Button b = (Button) findViewById(choiceButtonIds[i] );

                        Question q = choiceQuestions[i];
                        if (q != null) {
                            // Once the question is answered, each label carries both sides joined
                            // by " : ".
                            b.setText(q.answer + " : " + q.expandPosTags());
                        } else {
                            b.setText("");
                        }
                    }
                    break;
            }

        } else {
            // 選択肢エリアを隠す
            int[] choiceLayoutIds = {
                    R.id.linearLayout41, R.id.linearLayout42, R.id.linearLayout43,
                    R.id.linearLayout44, R.id.linearLayout45
            };
            // Flashcard mode, and any other mode without choices, hides all five rows of the
            // choice area.
            for (int i = 0; i < choiceLayoutIds.length; i++) {
                ((LinearLayout) findViewById(choiceLayoutIds[i])).setVisibility(View.GONE);
            }
        }

        // フラッシュカード
        final LinearLayout linearLayoutForAnswerArea = (LinearLayout) findViewById(R.id.linearLayoutForAnswerArea);
        // Only mode 5 uses the flashcard area. In the answer wait, each redraw resets the flip
        // button text and disables OK/NG until flipCard enables them.
        if (learnMode == 5) {
            switch (StateIndex.of(screenState)) {
                case 0: // 開始アニメーション
                    linearLayoutForAnswerArea.setVisibility(View.INVISIBLE);
                    break;

                case 1: // 問題解答待ち
                    linearLayoutForAnswerArea.setVisibility(View.VISIBLE);
                    final Button b = (Button) findViewById(R.id.flipCardButton);
                    b.setText("解答表示");

                    ((Button)findViewById(R.id.okCardButton)).setEnabled(false);
                    ((Button)findViewById(R.id.ngCardButton)).setEnabled(false);
                    break;

                case 4: // 学習終了
                    linearLayoutForAnswerArea.setVisibility(View.GONE);
                    break;
            }
        } else {
            linearLayoutForAnswerArea.setVisibility(View.GONE);
        }

        // Status Text View : [M1] 残:100 初回誤答:5 誤答:10
        String modeStr = "";
        // Only two of the phase labels get a tag. The counts follow in every screen state except
        // the start countdown; for example, " 残:9 初回誤答:1 誤答:2" means nine queued, one first-pass
        // miss and two misses in the current pass.
        switch (StateIndex.of(phase)) {
            case 1:
                modeStr = "[M1]";
                break;
            case 2:
                modeStr = "[M2]";
                break;
        }
        String statusStr = modeStr;
        if (StateIndex.of(screenState) != 0) {
            statusStr += String.format(" 残:%d 初回誤答:%d 誤答:%d",
                    pendingQids.size(), firstWrongQids.size(), wrongQids.size());
        }
        TextView statusTextView = (TextView) findViewById(R.id.statusTextView);
        statusTextView.setText(statusStr);


        // 進捗バー
        int nMax = -1;
        int nProgress = -1;
        switch (StateIndex.of(phase)) {
            case 0:
                nMax = qidList.length + firstWrongQids.size() * 2;
                // Example: 10 ids with the first question showing leaves pendingQids at 9, giving
                // 1. The answer-wait decrement below brings it to 0, because pickNextQuestion has
                // already removed the shown id.
                nProgress = qidList.length - pendingQids.size();

                switch (StateIndex.of(screenState)) {
                    case 1: // 問題解答待ち
                    case 2: // 不正解(正解選択待ち)
                        // 解答待ちへの遷移でpendingQids.size()が減少するので--
                        nProgress--;
                        break;
                }
                break;

            case 1:
                nMax = qidList.length + firstWrongQids.size() * 2;
                // Second pass: with 10 ids and 3 first-pass misses requeued, pendingQids is 2 and
                // wrongQids is 0 after the first retry is picked. Progress is 10 + 3 - 2 - 0 = 11,
                // minus 1 while waiting, out of 16.
                nProgress = qidList.length + firstWrongQids.size() - pendingQids.size() - wrongQids.size();

                switch (StateIndex.of(screenState)) {
                    case 1: // 問題解答待ち
                        // 解答待ちへの遷移でpendingQids.size()が減少するので--
                        nProgress--;
                        break;
                }

                break;

            case 2:
                nMax = qidList.length + firstWrongQids.size() * 2;
                // The final replay counts first-pass misses twice. With the same 10 ids and 3
                // misses, two still queued gives 10 + 6 - 2 - 0 = 14, minus 1 while waiting, out
                // of 16.
                nProgress = qidList.length + firstWrongQids.size() * 2 - pendingQids.size() - wrongQids.size();

                switch (StateIndex.of(screenState)) {
                    case 1: // 問題解答待ち
                        nProgress--;
                        break;
                }

                break;

            // The fourth phase label fills the bar. Any phase not handled here leaves both values
            // at -1, which hides the bar.
            case 3:
                nMax = 1000;
                nProgress = 1000;
                break;
        }

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.learningProgressBar);
        // The bar is hidden unless a positive maximum and a non-negative progress value were both
        // computed.
        if (nMax > 0 && nProgress >= 0) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setMax(nMax);
            progressBar.setProgress(nProgress);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
        }
        AppLog.debug("update progress bar [" + nProgress + "/" + nMax + "]");



        // 回答結果一覧表
        // 終了画面の場合は全履歴を表示する
        LinearLayout linearLayoutForListView = (LinearLayout)findViewById( R.id.linearLayoutForListView );
        // The finished value 5 shows every id's mark history in a list.
        if (screenState == 5) {
            linearLayoutForListView.setVisibility(View.VISIBLE);

            // ヘッダをQid=-1として追加する
            ArrayList<Integer> largeQidList = new ArrayList<Integer>();
            // The -1 entry pairs with the "正解/不正解" header RowStyle below, so the adapter's ids and
            // rowStyles line up at the same indices.
            largeQidList.add(-1);   // ダミー値
            for (int qid : qidList) {
                largeQidList.add(qid);
            }

            // Adapter を生成
            ListAdapter adapter = new ListAdapter(this, android.R.layout.simple_list_item_1, largeQidList, questionDao);
            // ListView に Adapter をセット
            MyListView lv = (MyListView)findViewById(R.id.ListView01);
            lv.setScrollingCacheEnabled(false);
            lv.setVerticalFadingEdgeEnabled(false);

            ArrayList<ListAdapter.RowStyle> list = new ArrayList<ListAdapter.RowStyle>();

            ListAdapter.RowStyle r = new ListAdapter.RowStyle();
            r.text = "正解/不正解";
            list.add(r);

            // One row per qidList entry, in order. An id with no history gets an empty cell.
            for (int qid : qidList) {
                String cell = "";
                if (markHistory.containsKey(qid)) {
                    cell = markHistory.get(qid);
                }

                r = new ListAdapter.RowStyle();
                r.text = cell;
                // A row is red if any answer to that question was wrong, even if later answers
                // were right.
                r.color = cell.contains("×") ? Color.rgb( 255, 0, 0 ) : Color.rgb( 0, 0, 0 ) ;
                list.add( r );
            }

            // 各行の表示スタイルを設定する
            adapter.rowStyles = list;

            lv.setAdapter(adapter);
        } else {
            linearLayoutForListView.setVisibility(View.GONE);
        }

    }

    /**
     * Builds the four-item popup: question list, settings, design settings and exit. Both callers
     * stop the countdown before calling it.
     */
    public void showMenu()
    {
        // メニューを表示
        View anchor = findViewById( R.id.menuButton );
        // The menu button is hidden on the end screen, so there the popup is anchored to the
        // visible exit button.
        if (screenState == 5) {
            anchor = findViewById( R.id.exitButton );
        }

        DialogWrapper dialog = new DialogWrapper(anchor, this);

        Resources res = getResources();

        DialogItem item = new DialogItem();
        item.title = "問題一覧";
        item.icon = DrawableUtilsKt.loadDrawable(res, R.drawable.ic_format_list_bulleted_gray_36dp);
        item.action = new View.OnClickListener() {
            public void onClick(View v)
            {
                dialog.dialog.dismiss();
                // 問題一覧
                Intent listIntent = new Intent(LearningActivity.this, QuestionListActivity.class);
                listIntent.putExtra("EID", eid);
                listIntent.putExtra("MESSAGE", "学習中の問題一覧");
                listIntent.putExtra("QID_LIST", qidList);
                // Launched with request code 1, which onActivityResult does not handle.
                startActivityForResult(listIntent, 1);
            }
        };

        dialog.items.add(item);

        item = new DialogItem();
        item.title = "設定";
        item.icon = DrawableUtilsKt.loadDrawable(res, R.drawable.ic_settings_gray_36dp);
        item.action = new View.OnClickListener() {
            public void onClick(View v)
            {
                dialog.dialog.dismiss();
                // 設定
                Intent configIntent = new Intent(LearningActivity.this, ConfigActivity.class);
                configIntent.putExtra("CONFIG_MODE", 1);
                // With CONFIG_REQUEST_CODE, onActivityResult reloads preferences and reapplies
                // font sizes when the settings screen returns.
                startActivityForResult(configIntent, CONFIG_REQUEST_CODE);
            }
        };
        dialog.items.add(item);

        item = new DialogItem();
        item.title = "デザイン設定";
        item.icon = DrawableUtilsKt.loadDrawable(res, R.drawable.ic_settings_gray_36dp);
        item.action = new View.OnClickListener() {
            public void onClick(View v)
            {
                dialog.dialog.dismiss();
                // 設定（デザイン）
                new FontSizeDialog(LearningActivity.this, new ActivityBinding(LearningActivity.this)).show();
            }
        };
        dialog.items.add(item);

        item = new DialogItem();
        item.title = "終了";
        item.icon = DrawableUtilsKt.loadDrawable(res, R.drawable.ic_arrow_back_gray_36dp);
        item.action = new View.OnClickListener() {
            public void onClick(View v)
            {
                dialog.dialog.dismiss();
                // 終了確認
                AlertDialog.Builder alert = new AlertDialog.Builder(LearningActivity.this);
                alert.setTitle("終了確認");
                alert.setMessage("ここまでの学習は記録されません。終了してもよろしいですか？");
                // Yes passes the activity to FinishListener. The message warns that the session so
                // far will not be recorded, because the logs are written only when recordAnswer
                // reaches the end.
                alert.setPositiveButton("Yes", new FinishListener(LearningActivity.this) );
                alert.setNegativeButton("No", null );
                alert.show();
            }
        };
        dialog.items.add(item);

        dialog.columns = 4;
        dialog.setLayoutMode(2);
        dialog.show();
    }

    /**
     * Handles the return from the settings screen and from the voice-data check started by the
     * speak button.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch( requestCode ) {
            case CONFIG_REQUEST_CODE :
            {
                // 設定画面
                loadPreferences();

                // フォントサイズ反映
                applyTextSizes();

                break;
            }

            case TTS_RECHECK_REQUEST_CODE :
            {
                // If the check passes, the question is spoken and ttsReady is set, so later speak
                // taps skip the check. Otherwise ConfigActivity.installTtsData is called with this
                // activity.
                if ( resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS ) {
                    // 読み上げＯＫ
                    speakQuestion();
                    ttsReady = true;
                } else {
                    // 失敗
                    ConfigActivity.installTtsData( this ) ;
                }
                break;
            }
        }
    }

    /**
     * Sets up the session and starts a 1000 ms start countdown. When it expires, the timer task
     * picks the first question.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_learning);

        AppLog.info( "LearningActivity.onCreate start" ) ;

        long startTime = System.currentTimeMillis();

        // 音量キーでメディア音量を調整する
        setVolumeControlStream( AudioManager.STREAM_MUSIC );


        // Intent から情報を取得する
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.learnMode = extras.getInt("LEARN_MODE");
            AppLog.info(" learnMode : " + learnMode);
            this.logId = extras.getInt("LOG_ID");
            AppLog.info(" logId : " + logId);
            this.eid = extras.getInt("EID");
            AppLog.info(" eid : " + eid);

            // The extra is read as a plain object and cast back to the enum.
            this.testType = (PssAlphaActivity.TestType)extras.get("TEST_TYPE");
            AppLog.info(" testType : " + testType);

            // The order of QID_LIST sets the first-pass question order and the row order of the
            // end-screen list.
            this.qidList = extras.getIntArray("QID_LIST");
            String qids = "";
            for (int qid : qidList) {
                qids += qid + " ";
            }
            AppLog.info(" qid : " + qids );
        }

        // 設定の読み込み
        loadPreferences() ;

        // フォントサイズ反映
        applyTextSizes();

        // DB
        AppLog.info( "db open" ) ;
        // Opened writable because the end of the session inserts and updates log rows.
        this.dbHelper = new DatabaseHelper(this);
        this.db = dbHelper.getWritableDatabase();

        this.questionDao = new LearningDao(this.db);



        // 開始IDをpendingQidsに登録
        for (int qid : qidList) {
            // Every id starts queued for phase 1 in intent order. An id given twice is queued
            // twice but shares one log record below.
            pendingQids.add(qid);
        }

        // 日次ログ準備
        dailyLog.lid = logId;		//!< 学習ログ
        // Session start in Unix seconds. It is written as StartTime in daily_log and as
        // FirstReplyDate for a new element_log row.
        dailyLog.startTime = (int)(System.currentTimeMillis() / 1000);	//!< 学習開始時刻のUnix Time[sec]

        // Creates the per-question records that recordAnswer fills. The end-of-session writes
        // iterate over these maps, so each distinct id gets one row.
        for (int qid : qidList) {
            QuestionLogStats log = new QuestionLogStats();
            log.qid = qid;

            questionLogs.put(qid, log);

            // 各問題ごとの問題ログに書き込む「前回回答日」「初回誤答時の前回誤答日」など
            IntPair dates = new IntPair();
            lastStudyTimes.put(qid, dates);

            // Starts every id with an empty history, so recordAnswer's containsKey check holds for
            // each id in the list.
            markHistory.put(qid, new String());
        }


        // 画面表示
        updateView();



        // TextViewに長押しリスナーを登録
        final TextView questionTextView = (TextView)findViewById(R.id.questionTextView);
        // A long-press on the question text opens the font dialog. The countdown is stopped first
        // so the question does not time out in the meantime.
        questionTextView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // フォント設定ダイアログを開く
                cancelCountdown();
                new FontSizeDialog(LearningActivity.this, new ActivityBinding(LearningActivity.this)).show();
                return true;
            }
        });


        // Listeners are wired per mode: modes 1 and 3 use the choice, give-up and detail buttons,
        // and mode 5 uses the flip, OK and NG buttons.
        if (learnMode == 1 || learnMode == 3) {
            for (int i = 0; i < NUM_CHOICES; i++) {
                final Button b = (Button) findViewById(choiceButtonIds[i]);
                b.setOnClickListener(choiceClickListener);
            }

            final Button giveupButton = (Button) findViewById(R.id.giveupButton);
            // Give-up shares the choice listener. Its id matches no choice slot, so it always
            // records a wrong answer.
            giveupButton.setOnClickListener(choiceClickListener);

            // detail
            for (int i = 0; i < NUM_CHOICES; i++) {
                final Button b = (Button) findViewById(detailButtonIds[i]);
                b.setOnClickListener(detailClickListener);
            }
        } else if (learnMode == 5) {
            // flipCardButton
            final Button flipCardButton = (Button)findViewById(R.id.flipCardButton);
            // Tapping either the flip button or the question text turns the card.
            flipCardButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    flipCard();
                }
            });

            // questionTextView
            questionTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    flipCard();
                }
            });

            // okCardButton
            final Button okCardButton = (Button)findViewById(R.id.okCardButton);
            // OK and NG record a right or wrong self-assessment. In the answer-wait state,
            // recordAnswer then moves straight to the next card.
            okCardButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    // 回答結果更新
                    answerResult = 1;

                    // 回答結果記録とview更新
                    recordAnswer();
                    updateView();
                }
            });

            // ngCardButton
            final Button ngCardButton = (Button)findViewById(R.id.ngCardButton);
            ngCardButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    // 回答結果更新
                    answerResult = 2;

                    // 回答結果記録とview更新
                    recordAnswer();
                    updateView();
                }
            });
        }


        {
            // menuButton
            final ImageButton menuButton = (ImageButton) findViewById(R.id.menuButton);
            menuButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // カウントダウンを止める
                    cancelCountdown();

                    // メニューを表示
                    showMenu();
                }
            });
        }

        {
            // exitButton
            final Button exitButton = (Button) findViewById(R.id.exitButton);
            exitButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // 終了
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            });
        }

        {
            // nextButton
            final Button nextButton = (Button) findViewById(R.id.nextButton);
            nextButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Acts only in the correct-answer state (raw value 4), where recordAnswer
                    // advances to the next question.
                    if (screenState == 4) {
                        // 回答結果更新
                        answerResult = 1;

                        // 回答結果記録とview更新
                        recordAnswer();
                        updateView();
                    }
                }
            });
        }

        // tts engine
        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener(){
            @Override
            public void onInit(int status) {
                // On success only the locale is applied. ttsReady stays false until the voice-data
                // check passes.
                if (status == TextToSpeech.SUCCESS) {
                    AppLog.info( "ready to use tts." );

                    // 言語を設定する
                    TtsLocaleKt.applyLocales(tts);
                } else {
                    AppLog.warn( "cannot init tts : " + status );
                }
            }});

        // speakButton
        final ImageButton speakButton = (ImageButton) findViewById(R.id.speakButton);
        speakButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The first tap starts the CHECK_TTS_DATA activity; its result arrives in
                // onActivityResult under TTS_RECHECK_REQUEST_CODE.
                if (!ttsReady) {
                    Intent checkIntent = new Intent();
                    checkIntent.setAction("android.speech.tts.engine.CHECK_TTS_DATA");
                    startActivityForResult(checkIntent, TTS_RECHECK_REQUEST_CODE);
                } else {
                    speakQuestion();
                }
            }
        });
        // speakButton long click listener
        speakButton.setOnLongClickListener(new View.OnLongClickListener() {
            // A long-press asks whether to toggle auto-play. The countdown is stopped first so the
            // question does not time out behind the dialog.
            public boolean onLongClick(View v) {
                // カウントダウンを止める
                cancelCountdown();

                // 自動再生ON/OFFの切替
                AlertDialog.Builder alert = new AlertDialog.Builder(LearningActivity.this);
                alert.setTitle("自動発音設定");
                alert.setMessage(settings.autoPlayTts ? "学習時の音声の自動再生をOffにしますか？" : "学習時に音声を自動再生しますか？");
                alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Saved under AutoPlayTTS, the same key loadPreferences reads.
                        settings.autoPlayTts = !settings.autoPlayTts;

                        {
                            // 設定を保存
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(LearningActivity.this);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putBoolean("AutoPlayTTS", settings.autoPlayTts);
                            // commit writes synchronously, so the new value is stored before the
                            // toast appears.
                            editor.commit();

                            Toast.makeText(getApplicationContext(), "自動再生設定を変更しました", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                alert.setNegativeButton("No", null);
                alert.show();

                return true;
            }
        });

        // カウントダウン開始
        startCountdown(1000);

        // カウントダウン表示を消す
        {
            // The start countdown runs with its bar hidden. startCountdown, called from
            // pickNextQuestion, makes the bar visible again for the reply countdown.
            final ProgressBar progressBar = (ProgressBar) findViewById(R.id.countdownProgressBar);
            progressBar.setVisibility(View.INVISIBLE);
        }

        // カウントダウンの監視（30msごと）
        countdownTimer = new Timer(true);
        // A daemon timer ticks every 30 ms off the UI thread. Each tick is posted to handler, so
        // the state checks and view changes run on the UI thread.
        countdownTimer.schedule(new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        if (!countdownRunning) {
                            return;
                        }

                        // Elapsed time as per-mille of countdownMillis. With 10000 ms and 2500 ms
                        // elapsed, rate is 2500 / 10000 * 1000 = 250; a value of 1000 or more
                        // means the countdown has expired.
                        double rate = System.currentTimeMillis() - countdownStartMillis;
                        rate /= (double)countdownMillis;
                        rate *= 1000;
                        int nowMillis = (int)rate;
                        if (nowMillis >= 1000) {
                            // time up!

                            // シーン毎にタイムアウト処理を行う
                            switch (StateIndex.of(screenState)) {
                                // When the start countdown expires, nextQuestion picks the first
                                // question and starts the reply countdown, and the screen then
                                // enters the answer-wait state.
                                case 0: // 開始アニメーション
                                    // 開始
                                    nextQuestion();
                                    phase = 1;

                                    screenState = 2;
                                    // The first flashcard starts front side up.
                                    showAnswerSide = true;
                                    questionStartMillis = System.currentTimeMillis();

                                    // update view
                                    updateView();
                                    break;

                                // No answer in time counts as wrong, which takes the screen to the
                                // wrong-answer state.
                                case 1: // 問題解答待ち
                                    // 不正解処理
                                    answerResult = 2;
                                    recordAnswer();

                                    updateView();
                                    break;

                                // Nothing happens on timeout here, because recordAnswer already
                                // stopped the countdown on entering this state.
                                case 2: // 不正解(正解選択待ち)
                                    break;

                                // Reached only when nextTriggerTimeoutMs is positive. answerResult
                                // is left as it was, and recordAnswer advances to the next
                                // question.
                                case 3: // 正解表示中
                                    // 次の問題へ移行
                                    recordAnswer();
                                    // update view
                                    updateView();
                                    break;
                            }
                        }

                        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.countdownProgressBar);
                        // The bar clamps progress above 1000. A negative value, which appears only
                        // if the clock moves backwards, hides it.
                        if (nowMillis >= 0) {
                            progressBar.setMax(1000);
                            progressBar.setProgress(nowMillis);
                        } else {
                            progressBar.setVisibility( View.INVISIBLE );
                        }
                    }
                });
            }
        }, 30, 30);

        long now = System.currentTimeMillis();
        AppLog.info( " setup done. elapsed:" + (now - startTime) + "[ms]" );
    }

    /**
     * The polling timer is cancelled before the database and the TTS engine are released, so no
     * further ticks are scheduled.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        countdownTimer.cancel();
        countdownTimer = null;

        if ( db != null ) { db.close() ; }
        if ( dbHelper != null ) { dbHelper.close() ; }

        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
    }

    /*
     * キーダウンイベント
     */
    @Override
     public boolean onKeyDown( int keyCode, KeyEvent event )
     {
         // 学習終了画面以外では戻るキーを無効にする
         if ( keyCode == KeyEvent.KEYCODE_BACK ) {
             // Back is swallowed everywhere except the end screen, and it also stops the
             // countdown. On the end screen it falls through to the default handling.
             if (screenState != 5) {
                 // カウントダウンを止める
                 cancelCountdown();
                 return true;
             }
         }

         // もし Menu キーなら
         if ( keyCode == KeyEvent.KEYCODE_MENU )
         {
             // カウントダウンを止める
             cancelCountdown();

             // メニューを表示
             showMenu();
             return true;
         }

         return super.onKeyDown(keyCode, event);
     }

    /*
     * キーアップイベント
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // 学習終了画面以外では戻るキーを無効にする
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            // Back's key-up is also swallowed outside the end screen, matching onKeyDown.
            if (screenState != 5) {
                return true;
            }
        }

        // もし Menu キーなら
        if ( keyCode == KeyEvent.KEYCODE_MENU )
        {
            // Menu key-up is consumed because onKeyDown has already opened the menu.
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    // ------------------------------------------------------------------
    // 応用メソッド
    // ------------------------------------------------------------------
    public static final GradientDrawable choiceButtonBackground = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xffc0e0ff, 0xffe0f0ff});
    /**
     * Gradients reapplied to the choice and give-up buttons in updateView's answer-wait case.
     */
    public static final GradientDrawable giveupButtonBackground = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xffa0c0df, 0xffc0e0f0, 0xffc0e0f0});

    /** 回答結果 1:正解 2:不正解 */
    public int answerResult = 2;

    /**
     * Turns the flashcard. The current text is replaced with the other side of the question at
     * correctChoiceIndex and the flip label toggles. OK/NG become enabled once the card has been
     * turned at least once, and the countdown stops so the card cannot time out while it is being
     * studied.
     */
    public void flipCard()
    {
        // 現在の状態から裏表反転
        Question q = choiceQuestions[correctChoiceIndex];
        String questionTextStr = "";
        if (q != null) {
            // showAnswerSide true means the front (the answer text) is showing, so the back (the
            // expandPosTags output) is shown next.
            if (showAnswerSide) {
                questionTextStr = q.expandPosTags();
            } else {
                questionTextStr = q.answer;
            }
        }

        // 問題用テキスト
        TextView questionTextView = (TextView) findViewById(R.id.questionTextView);
        questionTextView.setText(questionTextStr);

        // 裏表状態反転&ボタン表示書き換え
        showAnswerSide = !showAnswerSide;
        final Button b = (Button) findViewById(R.id.flipCardButton);
        b.setText(showAnswerSide ? "解答表示" : "問題表示");

        ((Button)findViewById(R.id.okCardButton)).setEnabled(true);
        ((Button)findViewById(R.id.ngCardButton)).setEnabled(true);

        // カウントダウンを止める
        cancelCountdown();
    }


    /**
     * Applies answerResult in the current screenState. It updates the mark history and miss lists,
     * triggers auto speech and auto detail, counts stats, moves to the next state and sets the
     * countdown; at the end of the session it writes all logs. Callers set answerResult first and
     * call updateView afterwards.
     */
    public final void recordAnswer()
    {
        QuestionLogStats player_status = null;       // 問題ログ
        IntPair playerLog_lastTime = null;	// 問題ログの最終学習時刻など

        long deltaTime = 0;					// 回答時間[sec]（１問につき３０秒まで）

        /*　---ログ処理---    */
        if ( screenState == 2) {
            // 不正解だった場合は wrongQids にその qid を記録しておく
            if (answerResult == 2) {
                // Each miss is queued for the retry pass. A phase-1 miss is also kept in
                // firstWrongQids for the final replay.
                wrongQids.add(currentQid);

                if (phase == 1) {
                    firstWrongQids.add(currentQid);
                }
            }

            // Appends one mark per answer given in the answer-wait state; answers in other states
            // add none.
            if (markHistory.containsKey(currentQid)) {
                if (answerResult == 1) {
                    markHistory.put(currentQid, markHistory.get(currentQid) + "○");
                } else {
                    markHistory.put(currentQid, markHistory.get(currentQid) + "×");
                }
            }
        }

        /*　---自動発音---    */
        if (screenState == 2 && settings.autoPlayTts) {
            // 問題文を読み上げる
            if (learnMode == 3) {
                // Mode 3 speaks only after the answer, because before that the spoken text would
                // match one of the choice labels.
                speakQuestion();
            }
        }

        // The 10 ms post lets the caller's updateView make the detail buttons visible first; the
        // dialog opens only if the button is visible.
        if (screenState == 2 && settings.autoShowDetail) {
            // 詳細自動表示の場合は10ms後に正解の詳細を表示する
            handler.postDelayed( new Runnable() {
                public void run() {
                    int selectedIndex = correctChoiceIndex;

                    final Button b = (Button) findViewById(detailButtonIds[selectedIndex]);
                    if (b != null && b.getVisibility() == View.VISIBLE) {
                        showDetailDialog(LearningActivity.this, b, selectedIndex);
                    }
                }
            }, 10 ) ;
        }




        /*　---遷移---    */
        switch ( StateIndex.of(screenState) ) {
            // Answer-wait case: phase 1 answers go to the first counters, and answers in any later
            // phase go to the second ones.
            case 1: // 問題解答待ち
                player_status = questionLogs.get(currentQid);
                playerLog_lastTime = lastStudyTimes.get(currentQid);

                if(answerResult == 1)
                {
                    if(phase == 1)
                        player_status.firstCorrect ++;
                    else
                        player_status.secondCorrect ++;
                }
                else
                {
                    if(phase == 1)
                        player_status.firstWrong ++;
                    else
                        player_status.secondWrong ++;
                }

                /* 学習時刻の記録 */
                playerLog_lastTime.first = (int)(System.currentTimeMillis() / 1000);	//!<　値：回答時のUnix time
                // Only a phase-1 miss updates second, so it holds the time of the latest
                // first-pass miss.
                if(answerResult == 2 && phase == 1)
                    playerLog_lastTime.second = (int)(System.currentTimeMillis() / 1000);	//!<　値：初回フェイズで不正解だった時のUnix time

                /* 回答時間のカウント（１問につき３０秒まで） */
                deltaTime = (System.currentTimeMillis() - questionStartMillis) / 1000;
                // Example: 45 s since questionStartMillis adds 30 to replySec, while 12 s adds 12.
                if(deltaTime > 30)
                    deltaTime = 30;
                player_status.replySec += deltaTime;

                // Choice modes go to the correct state (4) or the wrong-answer state (3).
                // Flashcards skip both and move straight to the next card, or to 5 when none
                // remain.
                if ( learnMode != 5 ) {
                    // 正解なら正解表示、不正解なら正解選択待ちへ
                    screenState = (answerResult == 1) ? 4 : 3;
                } else {
                    // カード裏返し→○×の場合は次の問題へ
                    if (nextQuestion()) {
                        // The next card starts front side up.
                        screenState = 2;
                        showAnswerSide = true;
                    } else {
                        screenState = 5;
                    }
                }

                break;

            case 2: // 不正解(正解選択待ち)
                // Only the correct choice advances; a wrong tap leaves the state unchanged.
                if(answerResult == 1)
                {
                    // 正解を選んだら次の問題へ
                    if(nextQuestion()) {
                        screenState = 2;
                        showAnswerSide = true;
                    } else {
                        screenState = 5;
                    }
                }
                else
                {
                    // 正解を選ぶまで移動不可
                }
                break;

            case 3: // 正解表示中
                // 次の問題へ
                if (nextQuestion()) {
                    screenState = 2;
                    showAnswerSide = true;
                } else {
                    screenState = 5;
                }
                break;
        }

        /* カウントダウンの制御 */
        switch (StateIndex.of(screenState))
        {
            // The countdown depends on the new state: none in the wrong-answer and finished
            // states, and an optional next-question countdown in the correct state. The
            // answer-wait countdown has already been started by pickNextQuestion.
            case 2:
                cancelCountdown();
                break;

            case 3:
                // 次の問題へ進むまでのカウントダウン
                int countdownMillis = settings.nextTriggerTimeoutMs;
                // A nextTriggerTimeoutMs of 0, the default, keeps the correct answer on screen
                // until Next or the correct choice is tapped.
                if (countdownMillis > 0) {
                    startCountdown(countdownMillis);
                } else {
                    // 0ms=タイムアウトOFF
                    cancelCountdown();
                }
                break;

            case 4:
                cancelCountdown();
                break;
        }


        switch ( StateIndex.of(screenState) ) {
            case 1: // 問題解答待ち
                // Restarts the reply clock for the question just picked.
                questionStartMillis = System.currentTimeMillis();
                break;

            // The session is finished. This writes the daily log, the per-question logs, the
            // element log and, for NormalTest, the looped-questions list.
            case 4: // 学習終了
                // 終了した場合はログを書き込む
                AppLog.info("END");

                for (int qid : qidList) {
                    QuestionLogStats status = questionLogs.get(qid);
                    IntPair lastTime = lastStudyTimes.get(qid);
                    AppLog.debug(" " + qid + " : nc1[" + status.firstCorrect + "] ni1["
                            + status.firstWrong + "] nc2[" + status.secondCorrect + "] ni2["
                            + status.secondWrong + "]\n  ReplySec[" + status.replySec + "]\n  LastStudyTime["
                            + lastTime.first + "]\n  LastMistakeTimeOnFirstReply["
                            + lastTime.second + "]");
                }
                // Start time is used only for the elapsed-time log line after the writes.
                long startTime = System.currentTimeMillis();

                // - データの書き込み -
                db.beginTransaction();
                // The new did is one more than the current highest (41 becomes 42, for example).
                // It links the daily_log row to its daily_question_log rows.
                int lastId = questionDao.queryInt("SELECT MAX(did) FROM daily_log", new String[0], 0);

                ++lastId;
                //new log_id
                dailyLog.did = lastId;		// did
                dailyLog.endTime = (int)(System.currentTimeMillis() / 1000);	//　EndTime
                questionDao.execSql("INSERT INTO daily_log(did, lid, StartTime, EndTime, Strokes, ext1, ext2) VALUES(?, ?, ?, ?, ?, '', '')",
                        new Integer[] {
                                dailyLog.did,
                                dailyLog.lid,
                                dailyLog.startTime,
                                dailyLog.endTime,
                                dailyLog.strokes});

                // each question log write
                for (Map.Entry<Integer, QuestionLogStats> entry : questionLogs.entrySet()) {
                    // One daily_question_log row per distinct qid, carrying this session's counts
                    // and reply seconds.
                    QuestionLogStats status = entry.getValue();
                    status.did = lastId;

                    questionDao.execSql("INSERT INTO daily_question_log(did, qid, nc1, ni1, nc2, ni2, ReplySec, ext1, ext2) VALUES(?, ?, ?, ?, ?, ?, ?, '', '')",
                            new Integer[] {
                                    lastId,
                                    status.qid,
                                    status.firstCorrect,
                                    status.firstWrong,
                                    status.secondCorrect,
                                    status.secondWrong,
                                    status.replySec});
                }

                // 最終回答日などを記録する DB:question_logに書き込み
                for (Map.Entry<Integer, QuestionLogStats> entry : questionLogs.entrySet()) {
                    int qid = entry.getKey();

                    IntPair lastTime = lastStudyTimes.get(qid);	//!< first:最終回答日 second:初回フェイズの不正解日
                    QuestionLogStats status = entry.getValue();

                    // question_log rows are keyed by qid, uid (always 0 here) and mode, so each
                    // learnMode keeps separate stats.
                    int logRowCount = questionDao.queryInt("SELECT count(qid) FROM question_log WHERE qid=? AND uid=? AND mid=?",
                            new String[] {"" + qid, "0", "" + learnMode}, 0);

                    // A new row stores this session's counts and both times, and its nc*pm columns
                    // start at 0.
                    if(logRowCount == 0)
                    {
                        // まだ問題ログがなければ新規登録
                        questionDao.execSql("INSERT INTO question_log(qid, uid, mid, nc1, ni1, nc2, ni2, nc1pm, ni1pm, nc2pm, ni2pm, LastStudyTime, LastMistakeTimeOnFirstReply, ReplySec, ext1, ext2) VALUES(?, ?, ?, ?, ?, ?, ?, 0, 0, 0, 0, ?, ?, ?, '', '')",
                                new Integer[] {
                                        qid,
                                        0, // uid
                                        learnMode,
                                        status.firstCorrect,
                                        status.firstWrong,
                                        status.secondCorrect,
                                        status.secondWrong,
                                        lastTime.first,
                                        lastTime.second,
                                        status.replySec});
                    }
                    else
                    {
                        // すでに問題ログがある場合は回数を「加算」し、時刻は値のあるもののみ「代入」する
                        questionDao.execSql("UPDATE question_log SET nc1=nc1+?, ni1=ni1+?, nc2=nc2+?, ni2=ni2+?, LastStudyTime=?, ReplySec=ReplySec+? WHERE qid=? AND uid=? AND mid=?",
                                new Integer[] {
                                        status.firstCorrect,
                                        status.firstWrong,
                                        status.secondCorrect,
                                        status.secondWrong,
                                        lastTime.first,
                                        status.replySec,
                                        qid,
                                        0, // uid
                                        learnMode}) ;

                        // Only a positive miss time overwrites LastMistakeTimeOnFirstReply; a zero
                        // or negative value leaves the stored time as it is.
                        if(lastTime.second > 0)
                            questionDao.execSql("UPDATE question_log SET LastMistakeTimeOnFirstReply=? WHERE qid=? AND uid=? AND mid=?",
                                    new Integer[] {lastTime.second, qid, 0, learnMode});

                    }
                }

                // For logId, element_log either gets a new row with nRun 1, or the existing row
                // has nRun incremented and the reply seconds added.
                ElementLogStats playerLog = questionDao.getElementLogStats(logId);

                int oneStudySec = 0;
                // Total reply seconds for the session, summed over qidList.
                for (int qid : qidList) {
                    QuestionLogStats status = questionLogs.get(qid);
                    oneStudySec += status.replySec;
                }

                // 記録書き込み
                if(playerLog == null)
                {
                    // ログ新規登録
                    questionDao.execSql("INSERT INTO element_log(lid, FirstReplyDate, nRun, TotalReplySec, TotalStrokes, nAccomplish, ext1, ext2) VALUES(?, ?, 1, ?, 0, 0, '', '')",
                            new Integer[] {
                                    logId,
                                    dailyLog.startTime,
                                    oneStudySec});
                }
                else
                {
                    // ログ加算
                    questionDao.execSql("UPDATE element_log SET nRun=nRun+1, TotalReplySec=TotalReplySec+? WHERE lid=?",
                            new Integer[] {
                                    oneStudySec,
                                    logId});
                }

                // 出題した問題を「ループリスト」に追加する
                if(testType == PssAlphaActivity.TestType.NormalTest)
                {
                    // Each distinct qid is inserted into looped_questions for this lid only if it
                    // is not already there, so repeated sessions do not duplicate rows.
                    for (Map.Entry<Integer, QuestionLogStats> entry : questionLogs.entrySet()) {
                        int qid = entry.getKey();
                        if(questionDao.queryInt("SELECT COUNT(*) FROM looped_questions WHERE lid=? AND qid=?",
                                new String[] {"" + logId, "" + qid}, 0) == 0)
                        {
                            questionDao.execSql("INSERT INTO looped_questions(lid, qid) VALUES(?, ?)",
                                    new Integer[] {logId, qid});
                        }
                    }
                }

                // - done -
                db.setTransactionSuccessful() ;
                // All of the writes above commit together, because setTransactionSuccessful was
                // called before endTransaction.
                db.endTransaction();

                long now = System.currentTimeMillis();
                AppLog.info( "  update done. elapsed:" + (now - startTime) + "[ms]" );
                break;
        }
    }


    /**
     * Copies preferences into settings, with these defaults: no auto-play, no auto detail, a 10000
     * ms reply timeout, no next-question timeout, a 1000 ms choice delay and font sizes of 12.
     * Runs at creation and again after the settings screen returns.
     */
    public final void loadPreferences()
    {
        // 設定画面からリターンした時もこの処理が行われる
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
        settings.autoPlayTts = pref.getBoolean( "AutoPlayTTS", false );
        settings.autoShowDetail = pref.getBoolean( "AutoShowDetail", false );
        settings.replyTimeoutMs = AppSettings.getIntPref( pref, "TimeoutMsecNormalReply", 10000 );
        settings.nextTriggerTimeoutMs = AppSettings.getIntPref( pref, "TimeoutMsecWaitingForNextTrigger", 0 );
        settings.selectionShowDelayMs = AppSettings.getIntPref( pref, "SelectionShowDelayMsec", 1000 );
        settings.questionFontSize = AppSettings.getIntPref( pref, "QuestionFontSize", 12 );
        settings.selectionFontSize = AppSettings.getIntPref( pref, "SelectionFontSize", 12 );
    }

    /**
     * Starts or restarts the countdown from now and shows its bar; the timer task does the actual
     * timing.
     */
    public final void startCountdown(int millis) {
        countdownRunning = true;
        countdownStartMillis = System.currentTimeMillis();
        countdownMillis = millis;

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.countdownProgressBar);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Applies the question and selection font sizes to the question text, the four choice buttons
     * and the give-up button.
     */
    public final void applyTextSizes() {
        final TextView questionTextView = (TextView) findViewById(R.id.questionTextView);
        questionTextView.setTextSize(settings.questionFontSize);

        for (int i = 0; i < NUM_CHOICES; i++) {
            final Button b = (Button) findViewById(choiceButtonIds[i] );
            b.setTextSize(settings.selectionFontSize);

            // オールキャップをキャンセル
            try {
                // setAllCaps is called through reflection, so any exception from finding or
                // calling it is ignored and the button keeps its default caps.
                Button.class.getMethod("setAllCaps", boolean.class ).invoke( b, false  );
            } catch ( Exception eIgnored ) {
                // わざと無視（リフレクション）
            }
        }

        final Button giveupButton = (Button) findViewById(R.id.giveupButton);
        giveupButton.setTextSize(settings.selectionFontSize);
    }

    /**
     * 次の問題をセットする
     */
    public final boolean nextQuestion()
    {
        // pendingQids が残っていればそれを優先する
        if (pendingQids.size() > 0) {
            // While ids remain in the queue, the head is shown without changing phase.
            pickNextQuestion() ;
            return true;
        }

        // 問題がなくなってしまった場合はphase遷移
        switch (StateIndex.of(phase)) {
            // First pass ended: with no misses the session is done; otherwise the misses become
            // the queue for the retry pass.
            case 0 :
                if ( wrongQids.size() <= 0 ) {
                    // 全問正解なので終了
                    phase = 4;
                    return false;
                }
                // 不正解キューに追加されている問題を解いてもらう
                for (int qid : wrongQids) {
                    pendingQids.add(qid);
                }
                wrongQids.clear();
                phase = 2;
                break;

            // Retry pass: misses are retried until a round has none, and then the first-pass
            // misses are replayed once more in the last phase.
            case 1 :
                if ( wrongQids.size() > 0 ) {
                    // 不正解キューに追加されている問題を解いてもらう
                    for (int qid : wrongQids) {
                        pendingQids.add(qid);
                    }
                    wrongQids.clear();
                    pickNextQuestion();
                } else {
                    // 初回誤答の問題をもう一度解いてもらう
                    for (int qid : firstWrongQids ) {
                        pendingQids.add(qid);
                    }
                    pickNextQuestion();
                    phase = 3;
                }
                return true;

            // Last phase: misses are requeued until none remain, and then the session ends.
            case 2 :
                if ( wrongQids.size() <= 0 ) {
                    // 終了
                    phase = 4;
                    return false;
                }
                // 不正解キューに追加されている問題を解いてもらう
                for (int qid : wrongQids) {
                    pendingQids.add(qid);
                }
                wrongQids.clear();
                break;

            // Called after the end phase, this is logged as an error and no question is set.
            case 3 :
                AppLog.error("終了状態において「次の問題の選択」が呼ばれました");
                return false;

            // Any phase not listed ends the session.
            default:
                phase = 4;
                return false;
        }

        pickNextQuestion();
        return true;
    }

    // NUM_CHOICES 個の選択肢を生成し、currentQid, choiceQids[], correctChoiceIndex, choiceQuestions[] を設定する
    public final void pickNextQuestion()
    {
        // pendingQids から currentQid を取得し、取り除く
        currentQid = pendingQids.get(0);
        // Takes and removes the head of the queue, so pendingQids.size() already excludes the
        // question now on screen.
        pendingQids.remove(0);

        Random random = new Random();

        // 選択肢４つの配置をランダムに決める、正解の位置をcorrectChoiceIndexにセット
        correctChoiceIndex = random.nextInt(NUM_CHOICES);

        // 不正解肢の候補
        ArrayList<Integer> available_qids = new ArrayList<Integer>();
        // Distractor candidates are the other ids in the whole session list, whichever pass is
        // running.
        for (int qid : qidList) {
            if (qid != currentQid) {
                available_qids.add(qid);
            }
        }

        for (int i = 0; i < NUM_CHOICES; i++) {
            if(i == correctChoiceIndex)
            {
                choiceQids[i] = currentQid;
            }
            else
            {
                // 不正解肢は候補からランダムに選ぶ
                if(available_qids.size() > 0) {
                    // Each pick removes its candidate, so no distractor repeats within one
                    // question. With fewer than three candidates, the remaining slots get -1.
                    int tmp = random.nextInt(available_qids.size());
                    choiceQids[i] = available_qids.get(tmp);
                    available_qids.remove(tmp);
                } else {
                    choiceQids[i] = -1;
                }
            }
        }

        // 選択肢ごとの問題データを取得する
        for (int i = 0; i < NUM_CHOICES; i++) {
            // A -1 slot is looked up as well; only a real id with no question is logged.
            int qidTmp = choiceQids[i] ;
            Question q = questionDao.getQuestion(qidTmp);
            if(q == null && qidTmp != -1)
            {
                AppLog.error("データ取得不可エラー qid[" + qidTmp + "]" );
            }

            choiceQuestions[i] = q;
        }

        // カウントダウン開始
        int countdownMillis = settings.replyTimeoutMs;
        // Starts the reply countdown, or stops any running countdown when replyTimeoutMs is 0.
        if (countdownMillis > 0) {
            // 問題解答待ち→カウントダウン開始
            startCountdown(countdownMillis);
        } else {
            // 0ms=タイムアウトOFF
            cancelCountdown();
        }

        // 自動再生なら読み上げる
        if ( settings.autoPlayTts && (learnMode == 1 || learnMode == 5)) {
            // Auto-play speaks at once only in modes 1 and 5, where the spoken text is the prompt.
            // Mode 3 speaks after the answer, from recordAnswer.
            speakQuestion();
        }
    }

    /**
     * Speaks the answer text of the current question. It warns by toast when media volume is zero
     * (every time) or when the ringer is silent or on vibrate (once).
     */
    public final void speakQuestion()
    {
        if (tts != null) {
            // 問題文を読み上げる
            Question q = choiceQuestions[correctChoiceIndex];
            // An empty slot with no question loaded speaks nothing and skips the volume checks.
            if (q == null) return;

            // QUEUE_FLUSH drops anything still being spoken, so only the current question is
            // heard.
            tts.speak(q.answer, TextToSpeech.QUEUE_FLUSH, null );

            final AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            final int currentVolume = audio.getStreamVolume( AudioManager.STREAM_MUSIC );
            // The volume check runs after speech has been requested, so it only warns and never
            // skips speaking.
            if ( currentVolume == 0 ) {
                Toast.makeText(getApplicationContext(), "メディアの音量がゼロなので音声が再生されない可能性があります。", Toast.LENGTH_LONG).show();
            } else {
                // マナーモードの場合は一度だけ警告する
                int ringerMode = audio.getRingerMode();
                if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                    if ( !volumeWarningShown ) {
                        volumeWarningShown = true;
                        Toast.makeText( getApplicationContext(), "マナーモードが On なので音声が再生されない可能性があります。", Toast.LENGTH_LONG ).show();
                    }
                }
            }
        }
    }

    /**
     * Stops the countdown at once but hides its bar only 500 ms later, and only if phase and
     * screenState are still unchanged at that point.
     */
    public final void cancelCountdown() {
        if (!countdownRunning) return;

        countdownRunning = false;
        final int savedPhase = phase;
        final int savedState = screenState;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the state has moved on, a newer countdown may own the bar, so the bar is left
                // as it is.
                if (savedPhase != phase || savedState != screenState) {
                    return;
                }
                final ProgressBar progressBar = (ProgressBar) findViewById(R.id.countdownProgressBar);
                progressBar.setVisibility(View.INVISIBLE);
            }
        }, 500);
    }
}
