/*
 * Creates the app's SQLite database the first time it is opened by reading an SQL script from the
 * app assets and running it one statement at a time. SQLiteOpenHelper calls onCreate only when the
 * database file does not yet exist. The version is fixed at 1, and onUpgrade does nothing.
 */
package app.learn.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.global.AppLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_FILE_NAME = "pssalpha.db";

    /**
     * Kept so that onCreate can reach the assets. It is set in the constructor before the helper
     * can call onCreate.
     */
    public Context context = null;

    /**
     * コンストラクタ。
     */
    public DatabaseHelper(Context context) {
        // DB_FILE_NAME::ファイル名
        // null::Cursorファクトリー
        // 1::バージョン番号
        super(context, DB_FILE_NAME, null, 1);

        this.context = context;
    }

    /**
     * データベース初回時に作成。
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        AppLog.info("MyDatabaseHelper.onCreate");
        // 経過時間計測用の開始時刻
        final long start = System.currentTimeMillis();

        // SQLファイルを読み込む
        StringBuilder stringBuilder = new StringBuilder();
        AssetManager assetManager = context.getResources().getAssets();
        BufferedReader br = null;
        // If the asset cannot be read, the error is only logged, and whatever text was read so far
        // (possibly none) still goes on to the split-and-execute step below.
        try {
            InputStream is = assetManager.open("db/schema_base.sql");
            br = new BufferedReader(new InputStreamReader(is));
            String str;
            while ((str = br.readLine()) != null) {
                stringBuilder.append(str + "\n");
            }
        } catch (IOException e) {
            AppLog.logThrowable(e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    AppLog.logThrowable(e);
                }
            }
        }

        // 「;」で分割して1文ずつ実行する。
        {
            String allSql = stringBuilder.toString();
            // The script is split on every ";" and newlines are removed, so each statement runs as
            // a single line. For example, "CREATE TABLE a (\nx INT\n);\n" splits into "CREATE
            // TABLE a (\nx INT\n)" and "\n". The second piece becomes empty and is skipped, and
            // the first runs as "CREATE TABLE a (x INT);".
            String sql_array[] = allSql.split(";"); // ";"で区切って命令
            for (String sql : sql_array) {
                sql = sql.replaceAll("\n", "");
                if (sql.length() >= 1) {
                    AppLog.debug(" sql:" + sql);
                    db.execSQL(sql + ";");
                }
            }
        }

        AppLog.info(" database created" + ", elapsed:" + (System.currentTimeMillis() - start) + "[ms]");
    }

    /**
     * データベースアップグレード時に実行。
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
