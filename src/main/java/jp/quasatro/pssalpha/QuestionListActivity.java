/*
 * Lists the questions of one section, either in the section's own order or ordered by ascending
 * correct rate from question_log, with a tally of correct and wrong answers per row in the second
 * mode. onCreate reads the title, section id and optional question ids from the intent, opens the
 * database, loads ids from the section table when none were given, and calls refreshList to build
 * the adapter. The sort menu changes sortMode and rebuilds the list, and tapping a row opens a
 * popup whose action speaks that question's answer through tts. onDestroy closes the database and
 * shuts tts down.
 */
package jp.quasatro.pssalpha;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.global.AppLog;
import app.learn.ui.DatabaseHelper;
import app.learn.ui.ListAdapter;
import app.learn.ui.TtsLocaleKt;
import app.db.LearningDao;
import app.db.Question;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.quasatro.pssalpha.view.MyListView;

import ui.popup.grid.menu.DialogItem;
import ui.popup.grid.menu.DialogWrapper;

/**
 * 設問リスト
 */
public class QuestionListActivity extends AppCompatActivity {

	public String message;
	/**
	 * Stays 0 when the intent has no extras; both queries bind it as the sid.
	 */
	public int eid = 0;
    /**
     * refreshList iterates this array, so it must be set before the first call.
     */
    public int[] qidList = null;

    public DatabaseHelper dbHelper = null;
    public SQLiteDatabase db = null;

    public LearningDao dao = null;

    public TextToSpeech tts = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_list);

        AppLog.info("QuestionListActivity.onCreate start");
        long startMs = System.currentTimeMillis();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			message = extras.getString("MESSAGE");
			eid = extras.getInt("EID");
			{
				AppLog.info(" eid : " + eid);
			}
			{
				qidList = extras.getIntArray("QID_LIST");
				if (qidList != null) {
					// Builds a space-separated log line, e.g. {3, 5} gives "3 5 ".
					String str = "";
					for (int qid : qidList) {
						str += qid + " ";
					}
					AppLog.info(" qid : " + str);
				}
			}
		}

        // DB アクセスの準備
        AppLog.info("db open");
        dbHelper = new DatabaseHelper(this);

        // The readable database and the dao built on it stay open until onDestroy.
        db = dbHelper.getReadableDatabase();
        dao = new LearningDao(db);

        // qidList が無い場合は DB から取得する
        if (qidList == null) {
            AppLog.info("load qid list");
            // Ordering by qid gives the order that sort mode 1 shows.
            qidList = dao.queryIntArray("SELECT qid FROM section WHERE sid = ? ORDER BY qid",
                    new String[] { "" + eid });
        }

		// リストを更新する
		refreshList();

		// アクティビティのタイトルをセット
		getSupportActionBar().setTitle(message);

		// 「戻る」ボタンで終了するようにする
		{
			ImageButton btn = (ImageButton)findViewById(R.id.backButton);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

        // onInit runs after construction returns; on SUCCESS the instance goes to
        // TtsLocaleKt.applyLocales, otherwise a warning is logged and tts stays non-null.
        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // 初期化完了
                if (status == TextToSpeech.SUCCESS) {
                    AppLog.info("ready to use tts.");
                    TtsLocaleKt.applyLocales(tts);
                } else {
                    AppLog.warn("cannot init tts : " + status);
                }
            }
        });

        // Covers intent parsing, database setup and the first list build, but not TTS
        // initialisation, which finishes later.
        long elapsedMs = (System.currentTimeMillis() - startMs);
        AppLog.info(" setup done. elapsed:" + elapsedMs + "[ms]");
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Ids 9 and 10 are the sort items added in onCreateOptionsMenu; checking the one matching
        // sortMode keeps the radio group in step with the list shown.
        if (sortMode == 1) {
            menu.findItem(9).setChecked(true);
        }
        if (sortMode == 2) {
            menu.findItem(10).setChecked(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }


	// ソートモード
	public int sortMode = 2;	// 1:問題集の出現順、2:正解率が低い順

    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

            // View の位置情報取得
            ListView listview = (MyListView) findViewById(R.id.ListView01);
            // getChildAt takes an index among visible rows, so position is shifted by the first
            // visible one: position 12 with first 10 gives child 2.
            int first = listview.getFirstVisiblePosition();

            // －－－－－－－－－－－－－－－－－－－－
            // ダイアログ用レイアウトを構築
            // －－－－－－－－－－－－－－－－－－－－
            View itemView = listview.getChildAt(position - first);
            // A row scrolled out of view has no child view, so no popup opens.
            if (itemView == null) {
                return;
            }

            final DialogWrapper dialog = new DialogWrapper(itemView, QuestionListActivity.this);

            // 音声
            {
                DialogItem action = new DialogItem();
                action.title = "発音の確認";
                action.action = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The popup closes first, even when nothing is spoken.
                        dialog.dialog.dismiss();

                        if (tts == null) {
                            return;
                        }

                        // 読み上げ実行
                        if (position >= 0 && position < listview.getCount()) {
                            MyListView listView = (MyListView) findViewById(R.id.ListView01);
                            ListAdapter adapter = (ListAdapter) listView.getAdapter();
                            // The qid comes from the adapter, since the shown order depends on
                            // sortMode. The header row's -1 has no question to speak.
                            if (position >= 0 && position < adapter.ids.size() && adapter.ids.get(position) >= 0) {
                                int qid = adapter.ids.get(position);
                                Question question = dao.getQuestion(qid);
                                // QUEUE_FLUSH drops speech still queued, so a new request cuts off
                                // the previous answer.
                                tts.speak(question.answer, TextToSpeech.QUEUE_FLUSH, null);
                            }
                        }
                    }
                };
                dialog.items.add(action);
            }

            // 表示モードを指定して開始
            dialog.columns = 4;
            dialog.setLayoutMode(2);
            dialog.show();
        }

    };


    /**
     * Repeats repeatStr count times, or writes it once followed by "=count" when count reaches the
     * threshold: count 2 gives "○○", count 5 with threshold 3 gives "○=5", and count 0 gives "".
     */
    public final String repeatSymbol(int count, String repeatStr, int replaceCountThreshold) {
        if (count >= replaceCountThreshold) {
            return repeatStr + "=" + count;
        }

        String result = "";
        for (int i=0 ; i<count ; i++ ) {
            result += repeatStr;
        }
        return result;
    }

	public final void refreshList() {
		// A fresh list on each call, so switching modes rebuilds from qidList rather than
		// reordering the previous result.
		final ArrayList<Integer> qidList_sorted = new ArrayList<Integer>();

        // 問題集の出現順ソートの場合だけコピー
		if (sortMode == 1) {
			for (int qid : qidList) {
                qidList_sorted.add(qid);
			}
		}

        // Stays null in mode 1, so no tallies are assigned to the adapter.
        ArrayList<ListAdapter.RowStyle> rowStyles = null;

        if (sortMode == 2) {
            {
                // 正解率順ソート

                // 非該当qidを上に挿入する
                qidList_sorted.add(-1);

                // 全 qid の集合
                Set<Integer> allQ = new HashSet<Integer>();
                // Repeated qids collapse into one entry in this set.
                for (int qid : qidList) {
                    allQ.add(qid);
                }

                // Sums per qid for the section's questions and uid 0, ordered by correct rate
                // ascending, then more wrong answers, fewer correct, lower qid: 1 correct and 3
                // wrong (25%) comes before 2 and 2 (50%). A qid whose sums are both 0 divides by
                // zero, which SQLite turns into NULL, so it sorts first.
                String sql = "SELECT qid" + ", SUM(nc1) AS nc, SUM(ni1) AS ni"
                        + " FROM question_log" + " WHERE qid IN" + " (SELECT qid FROM section WHERE sid=?)"
                        + " AND uid=?" + " GROUP BY qid" + " ORDER BY nc*100.0/(nc+ni) ASC, ni DESC, nc ASC, qid ASC";

                Cursor cursor = db.rawQuery(sql, new String[]{"" + eid, "0"});
                int count = cursor.getCount();

                // Holds qids in query order, since the maps below do not keep order.
                int[] arr = new int[count];

                HashMap<Integer, Integer> hashNc = new HashMap<Integer, Integer>();
                HashMap<Integer, Integer> hashNi = new HashMap<Integer, Integer>();

                {
                    int i = 0;
                    while (cursor.moveToNext()) {
                        // Column indexes 0, 1 and 2 follow the select list qid, nc, ni.
                        int qid = cursor.getInt(0);
                        int nc = cursor.getInt(1);
                        int ni = cursor.getInt(2);
                        arr[i] = qid;
                        hashNc.put(qid, nc);
                        hashNi.put(qid, ni);
                        i++;
                    }
                }
                cursor.close();

                AppLog.info(" qid set: " + allQ.size());
                AppLog.info(" sort result: " + count);

                // remove also returns false for a qid already added, so each qid appears once.
                for (int i = 0; i < count; i++) {
                    int qid = arr[i];
                    // Only qids of the given list are shown, as in the other sort mode.
                    if (allQ.remove(qid)) {
                        qidList_sorted.add(qid);
                    }
                }

                // 残りのqid を下に追加
                for (int qid: qidList) {
                    // Questions without log rows are still in allQ and follow in qidList order.
                    if (allQ.contains(qid)) {
                        qidList_sorted.add(qid);
                    }
                }


                // コメントを構築
                rowStyles = new ArrayList<ListAdapter.RowStyle>();
                ListAdapter.RowStyle rowStyle;

                {
                    // This header style sits at index 0 like the -1 entry, so styles and list
                    // entries line up by index.
                    rowStyle = new ListAdapter.RowStyle();
                    rowStyle.text = "正解/不正解";
                    rowStyles.add(rowStyle);
                }
                for (int qid: qidList_sorted) {
                    if (qid < 0) continue;

                    rowStyle = new ListAdapter.RowStyle();

                    // A qid without log rows counts as 0 and 0, which gives empty text and black.
                    int nc = hashNc.containsKey(qid) ? hashNc.get(qid) : 0;
                    int ni = hashNi.containsKey(qid) ? hashNi.get(qid) : 0;

                    String correctStr = repeatSymbol(nc, "○", 3);
                    String wrongStr = repeatSymbol(ni, "×", 3);
                    // nc 2 and ni 1 give "○○×" then " 67%"; nc 4 and ni 0 give "○=4" then " 100%".
                    if (nc + ni > 0) {
                        // 正解文字列のあと、正解率も表示する
                        rowStyle.text = correctStr + wrongStr + String.format(" %.0f%%", nc * 100.0 / (nc + ni));
                    } else {
                        rowStyle.text = "";
                    }


                    // A single wrong answer colours the row red whatever its rate; blue needs
                    // correct answers and no wrong ones.
                    if (ni > 0) {
                        rowStyle.color = Color.rgb(208, 34, 34);
                    } else if (nc > 0) {
                        rowStyle.color = Color.rgb(16, 16, 208);
                    } else {
                        rowStyle.color = Color.BLACK;
                    }

                    rowStyles.add(rowStyle);
                }
            }
		}

		// CreateListAdapter
		ListAdapter adapter = new ListAdapter(this, android.R.layout.simple_list_item_1, qidList_sorted, dao);

		// ListView にアダプタを登録してリスト表示
		MyListView listView = (MyListView) findViewById(R.id.ListView01);

        // 正解率順ソートの場合のみ、正解率を表示
        if (rowStyles != null) {
            adapter.rowStyles = rowStyles;
        }

        // Each call installs a new adapter, replacing the previous list.
        listView.setAdapter(adapter);

		// fast scroller
		listView.setFastScrollEnabled(true);

		// 選択イベント
        listView.setOnItemClickListener(itemClickListener);

		// スクロールキャッシュとフェーディングエッジを無効化
		listView.setScrollingCacheEnabled(false);
		listView.setVerticalFadingEdgeEnabled(false);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Id 2 is handled in onOptionsItemSelected by finishing the activity.
		menu.add(0, 2, 3, "戻る").setIcon(android.R.drawable.ic_menu_close_clear_cancel);

        // ソートメニュー
        {
            SubMenu sortMenu = menu.addSubMenu(0, 0, 4, "ソート");
            sortMenu.setIcon(android.R.drawable.ic_menu_sort_alphabetically);

            sortMenu.add(0, 9, 4, "問題集の出現順").setIcon(android.R.drawable.ic_menu_sort_alphabetically);
            sortMenu.add(0, 10, 5, "正解率が低い順にソートする").setIcon(android.R.drawable.ic_menu_sort_by_size);
            // Exclusive checking makes the two sort items act as radio buttons.
            sortMenu.setGroupCheckable(0, true, true);
        }


		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// 選択されたアイテムの ID を取得する
		int id = item.getItemId();

		// Ids 2, 9 and 10 match onCreateOptionsMenu; any other id goes to the default handling.
		switch (id) {
		case 2:
			// 戻る
			finish();
			return true;

		case 9:
			// 問題集の出現順ソート
            sortMode = 1;
            // The list is rebuilt at once, and onPrepareOptionsMenu checks the matching item the
            // next time the menu opens.
            refreshList();
            return true;

            case 10:
                // 正解率順ソート
                sortMode = 2;
                refreshList();
                return true;
		}

		// デフォルト動作に処理をまわす
		return super.onOptionsItemSelected(item);
	}

    @Override
    public void onDestroy() {
        super.onDestroy();

        // db came from dbHelper, so both are closed here.
        if (db != null) {
            db.close();
        }
        if (dbHelper != null) {
            dbHelper.close();
        }
        if (tts != null) {
            tts.shutdown();
            // Nulling tts makes the popup action return early if it still fires after destruction.
            tts = null;
        }
    }

}
