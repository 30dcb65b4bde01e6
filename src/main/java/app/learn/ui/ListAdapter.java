/*
 * Renders question rows from a list of question ids, fetching each question through LearningDao
 * when its row is drawn. Optional RowStyle entries, one per position, set the text colour and a
 * right-hand label. A null id marks a placeholder row. Row views are recycled through ViewHolder
 * tags, so each non-placeholder row sets the text, colour and visibility of all of its views
 * again.
 */
package app.learn.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.db.LearningDao;
import app.db.Question;

import java.util.ArrayList;

import jp.quasatro.pssalpha.R;

/**
 * 問題リスト用のカスタムアダプタ。
 */
public class ListAdapter extends ArrayAdapter<Integer> {

    /**
     * 行スタイル。
     */
    static public class RowStyle {
        /** テキスト。 */
        public String text = "";
        /**
         * A style entry's colour replaces the adapter's default black for all three text views of
         * that row.
         */
        public int color = Color.BLACK;
    }

    /** ID配列。 */
    public ArrayList<Integer> ids;

    /** リポジトリ。 */
    public LearningDao repository;

    /** インフレータ。 */
    public LayoutInflater inflater;

    /** 行スタイル。 */
    public ArrayList<RowStyle> rowStyles = null;

    /**
     * コンストラクタ。
     */
    public ListAdapter(Context context, int textViewResourceId, ArrayList<Integer> ids, LearningDao repository) {
        super(context, textViewResourceId, ids);

        this.ids = ids;
        this.repository = repository;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * 各行を表示する際に呼び出される。
     */
    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // ViewHolderがない場合、inflateにより新規生成
            convertView = inflater.inflate(R.layout.list_row, null);

            holder = new ViewHolder();

            holder.leftText = (TextView) convertView.findViewById(R.id.left_text);
            holder.rightText = (TextView) convertView.findViewById(R.id.right_text);
            holder.bodyText = (TextView) convertView.findViewById(R.id.body_text);
            holder.divider = convertView.findViewById(R.id.my_list_divider);

            convertView.setTag(holder);
        } else {
            // ViewHolderがあれば再利用
            holder = (ViewHolder) convertView.getTag();
        }

        Integer id = ids.get(pos);
        // A placeholder row is returned without loading a question or applying a style.
        if (id == null) {
            // ダミーアイテムあり
            return convertView;
        }

        // 該当IDのデータを取得
        Question q = repository.getQuestion(id);

        // 行スタイル取得
        RowStyle rowStyle = null;
        if (rowStyles != null && pos >= 0 && pos < rowStyles.size()) {
            rowStyle = rowStyles.get(pos);
        }

        int color = Color.BLACK;
        if (rowStyle != null) {
            color = rowStyle.color;
        }

        // 左側テキスト表示
        TextView textView = holder.leftText;
        if (q != null) {
            textView.setText(q.answer);
        } else {
            textView.setText("");
        }
        convertView.setPadding(0, 2, 0, 2); // Left, Top, Right, Bottom
        textView.setTextColor(color);
        textView.setLines(1);
        textView.setGravity(Gravity.FILL);

        // 右側テキスト表示
        textView = holder.rightText;
        // The right-hand label is shown only for styled rows. A style whose text is null still
        // shows the label, but empty.
        if (rowStyle != null) {
            textView.setVisibility(View.VISIBLE);
            if (rowStyle.text != null) {
                textView.setText(rowStyle.text);
            } else {
                textView.setText("");
            }
        } else {
            textView.setVisibility(View.GONE);
        }
        textView.setTextColor(color);

        // 本文表示
        textView = holder.bodyText;
        View separatorView = holder.divider;

        textView.setVisibility(View.VISIBLE);

        if (q != null) {
            String s = q.expandPosTags();
            // Trailing newlines are stripped from the expanded text, so "abc\n\n" is displayed as
            // "abc".
            textView.setText(s.replaceAll("\n+$", ""));
        } else {
            textView.setText("");
        }
        textView.setTextColor(color);

        {
            // 区切り線表示
            boolean isNextValid = (pos + 1 < ids.size() && ids.get(pos + 1) != null ? true : false);
            if (isNextValid) {
                separatorView.setVisibility(View.VISIBLE);
                separatorView.setBackgroundColor(Color.GRAY);
            } else {
                separatorView.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    /**
     * ビューホルダー。
     */
    public static class ViewHolder {
        /** 左側テキスト。 */
        public TextView leftText;
        /** 右側テキスト。 */
        public TextView rightText;
        /** 本文表示領域。 */
        public TextView bodyText;

        /**
         * Separator line below the row, shown or hidden depending on the next row.
         */
        public View divider;
    }
}
