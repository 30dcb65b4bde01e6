/*
 * Wraps one SQLiteDatabase with small query and insert helpers for the learning tables. The query
 * helpers call rawQuery with string arguments, read column 0 or a fixed column list from the first
 * row, and close the cursor before returning. getOrCreateLogId builds on queryInt to map a (uid,
 * eid, mid) triple to a lid, allocating the next lid when none exists. execSql is the write path
 * XmlImporter uses, and it logs the SQL and its arguments when a write fails.
 */
package app.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.global.AppLog;

public class LearningDao {
    public SQLiteDatabase db = null;

    public LearningDao(SQLiteDatabase db) {
        this.db = db;
    }

    public void execSql(String sql, Object[] args) {
        try {
            db.execSQL(sql, args);
        } catch (SQLException ex) {
            AppLog.logThrowable(ex);
            AppLog.error(" sql[" + sql + "]");
            AppLog.error("  args:");
            for (int i = 0; i < args.length; i++) {
                AppLog.error("  [" + i + "] => [" + String.valueOf(args[i]) + "]");
            }
            // The exception is rethrown after logging, so a caller's open transaction still sees
            // the failure.
            throw ex;
        }
    }

    public SQLiteDatabase getDatabase() { return db; }

    public int queryInt(String sql, String[] args, int defaultVal) {
        int value = defaultVal;
        Cursor c = db.rawQuery(sql, args);
        // Returns defaultVal when there is no row or when column 0 is NULL. An aggregate such as
        // MAX over an empty table yields one NULL row, so the default comes back in that case too.
        if (c.getCount() > 0) {
            c.moveToFirst();
            if (! c.isNull(0)) value = c.getInt(0);
        }
        c.close();
        return value;
    }

    public int[] queryIntArray(String sql, String[] args) {
        Cursor c = db.rawQuery(sql, args);
        int count = c.getCount();
        AppLog.info(" count : " + count);
        // The array is sized from the cursor count, so each row fills exactly one slot, in query
        // order.
        int[] values = new int[count];
        int i = 0;
        while (c.moveToNext()) {
            values[i] = c.getInt(0);
            ++i;
        }
        c.close();
        return values;
    }

    public int getOrCreateLogId(int uid, int eid, int mid) {
        String sql = "SELECT lid FROM log_id WHERE uid = ? AND eid = ? AND mid = ? LIMIT 1";
        String[] args = {"" + uid, "" + eid, "" + mid};
        int lid = queryInt(sql, args, -1);
        if (lid == -1) {
            int maxLid = queryInt("SELECT MAX(lid) FROM log_id", new String[]{}, -1);
            // On an empty log_id table, MAX returns NULL, queryInt gives -1, and the first lid is
            // 1. If the largest lid is 7, the new lid is 8.
            lid = (maxLid == -1) ? 1 : maxLid + 1;
            String insertSQL = "INSERT INTO log_id(lid, uid, eid, mid) VALUES(?, ?, ?, ?)";
            db.execSQL(insertSQL, new Integer[]{lid, uid, eid, mid});
        }
        return lid;
    }

    public ElementLogStats getElementLogStats(int lid) {
        String sql = "SELECT FirstReplyDate, nRun, TotalReplySec, TotalStrokes, nAccomplish FROM element_log WHERE lid = ? LIMIT 1";
        String[] args = {"" + lid};
        Cursor c = db.rawQuery(sql, args);
        int count = c.getCount();
        AppLog.debug(" count : " + count);
        // When lid has no element_log row, the result is null rather than a zeroed
        // ElementLogStats.
        if (count <= 0) {
            c.close();
            return null;
        }
        c.moveToNext();
        ElementLogStats stats = new ElementLogStats();
        c.getInt(0); // skip FirstReplyDate
        stats.runCount = c.getInt(1);
        stats.replySeconds = c.getInt(2);
        c.getInt(3); // skip TotalStrokes
        stats.accomplishCount = c.getInt(4);
        c.close();
        return stats;
    }

    public Question getQuestion(int qid) {
        String sql = "SELECT question, answer, hint, description, wavfilename, pronounce, mode, ctime, utime FROM question WHERE qid = ? LIMIT 1";
        String[] args = {"" + qid};
        Cursor c = db.rawQuery(sql, args);
        int count = c.getCount();
        AppLog.debug(" count : " + count);
        // Returns null when qid has no row; otherwise only the first row is read.
        if (count <= 0) {
            c.close();
            return null;
        }
        c.moveToNext();
        Question question = new Question();
        question.qid = qid;
        question.question = c.getString(0);
        question.answer = c.getString(1);
        question.hint = c.getString(2);
        question.description = c.getString(3);
        question.wavFileName = c.getString(4);
        question.pronounce = c.getString(5);
        question.mode = c.getInt(6);
        question.createTime = c.getInt(7);
        question.updateTime = c.getInt(8);
        c.close();
        return question;
    }
}
