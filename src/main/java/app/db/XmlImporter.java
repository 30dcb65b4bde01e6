/*
 * Streams an exported XML file into the question, section and element_info tables inside a single
 * database transaction. A pull parser drives a three-state loop. State 1 scans top-level tags.
 * State 2 collects element-info fields and writes one element_info row at that block's end tag.
 * State 3 collects problem fields, then inserts or updates a question and adds a section link at
 * the problem's end tag. The transaction commits only after END_DOCUMENT is reached. Progress goes
 * to an optional SectionImporter, measured against the expected jsonCount.
 */
package app.db;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import app.global.AppLog;
import app.importer.SectionImporter;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlImporter {
    /**
     * Returns true after a full commit and false after an XmlPullParserException or IOException.
     * eid is stored as element_info.eid and also as section.sid for every imported problem.
     */
    public static final boolean importXml(LearningDao dao, int eid, InputStream inputStream, SectionImporter sectionImporter, int jsonCount) throws ImportException {
        AppLog.info(" doImportXml, eid[" + eid + "]");
        long startTimeMs = System.currentTimeMillis();

        AppLog.silent("  parser start");
        boolean result;
        try {
            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(inputStream, "UTF-8");
            // The transaction starts before any row is written, so all inserts and updates for
            // this file commit or roll back together. endTransaction in finally closes it on every
            // exit after this point.
            dao.getDatabase().beginTransaction();
            // name holds the most recent start tag inside element-info or problem. A TEXT event is
            // stored only while name is set, and end tags clear it, so whitespace between tags is
            // ignored.
            String name = null;
            // questionID stays 0 when the problem gives no qid, which triggers id allocation at
            // the problem's end tag.
            int questionID = 0;
            String question = "";
            String correctAnswer = "";
            String correctAnswerPhoneme = "";
            String hint = "";
            String description = "";
            String wavFileName = "";
            int mode = 0;
            int createTime = 0;
            int correctAnswerUpdateTime = 0;
            // These element-info fields are written together as one element_info row when that
            // block ends.
            String elementName = "";
            String elementDescription = "";
            String elementAuthor = "";
            String elementWriter = "";
            int elementCreateTime = 0;
            int elementUpdateTime = 0;
            // importJsonCount counts finished problems. updatedPercent is the last percentage
            // reported, so progress calls happen only when the percentage rises.
            int importJsonCount = 0;
            int updatedPercent = 0;
            // parseState 1 means top level, 2 means inside element-info, and 3 means inside
            // problem.
            int parseState = 1;

            while (true) {
                // next() reports START_TAG, END_TAG and TEXT events, including whitespace text;
                // the loop ends only at END_DOCUMENT.
                int currentEventType = xmlPullParser.next();
                if (currentEventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
                String currentName = xmlPullParser.getName();
                currentEventType = xmlPullParser.getEventType();

                if (parseState == 1) {
                    if (currentEventType == XmlPullParser.START_TAG) {
                        if (currentName != null) {
                            switch (currentName) {
                                // Other top-level tags are skipped.
                                case "folder":
                                    // A folder tag aborts the whole import. The ImportException
                                    // leaves the transaction uncommitted, so rows already written
                                    // from this file are rolled back.
                                    throw new ImportException("フォルダをエクスポートしたファイルは未対応です");
                                case "element-info":
                                    parseState = 2;
                                    continue;
                                // Entering a problem clears every per-problem field, so no value
                                // carries over from the previous problem.
                                case "problem":
                                    parseState = 3;
                                    questionID = 0;
                                    question = "";
                                    correctAnswer = "";
                                    correctAnswerPhoneme = "";
                                    hint = "";
                                    description = "";
                                    wavFileName = "";
                                    mode = 0;
                                    createTime = 0;
                                    correctAnswerUpdateTime = 0;
                                    continue;
                                default:
                                    break;
                            }
                        }
                    }
                } else {
                    int queried;
                    String sql;
                    boolean newQuestion;
                    if (parseState == 2) {
                        if (currentEventType == XmlPullParser.START_TAG) {
                            // Remembers which child of element-info the following TEXT event
                            // belongs to.
                            name = xmlPullParser.getName();
                        } else if (currentEventType == XmlPullParser.END_TAG) {
                            // Only the element-info end tag writes the row and returns to state 1;
                            // a child's end tag just clears name.
                            if ("element-info".equals(currentName)) {
                                // type is always written as 1 and ext1/ext2 as empty strings; the
                                // times are bound as their decimal text.
                                dao.execSql(
                                    "INSERT INTO element_info(eid, type, name, author, writer, description, ctime, utime, ext1, ext2) VALUES(?, ?, ?, ?, ?, ?, ?, ?, '', '')",
                                    new String[]{
                                        "" + eid,
                                        "1",
                                        elementName,
                                        elementAuthor,
                                        elementWriter,
                                        elementDescription,
                                        "" + elementCreateTime,
                                        "" + elementUpdateTime
                                    }
                                );
                                parseState = 1;
                            }
                            name = null;
                        } else if (currentEventType == XmlPullParser.TEXT && name != null) {
                            switch (name) {
                                case "ctime":
                                    String text = xmlPullParser.getText();
                                    // A non-numeric ctime or utime throws NumberFormatException.
                                    // It is not caught in this method, so the import fails and the
                                    // transaction rolls back.
                                    elementCreateTime = Integer.parseInt(text);
                                    break;
                                case "utime":
                                    text = xmlPullParser.getText();
                                    elementUpdateTime = Integer.parseInt(text);
                                    break;
                                case "name":
                                    elementName = xmlPullParser.getText();
                                    break;
                                case "description":
                                    elementDescription = xmlPullParser.getText();
                                    break;
                                case "author":
                                    elementAuthor = xmlPullParser.getText();
                                    break;
                                case "writer":
                                    elementWriter = xmlPullParser.getText();
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else if (parseState == 3) {
                        if (currentEventType == XmlPullParser.START_TAG) {
                            name = xmlPullParser.getName();
                        } else if (currentEventType == XmlPullParser.END_TAG) {
                            if ("problem".equals(currentName)) {
                                // A problem with no qid, or with qid 0, gets a fresh id: the
                                // largest qid above 100000 (100000 if there is none) plus one.
                                // With no such ids the first new id is 100001; if 100042 is the
                                // largest, the next is 100043.
                                if (questionID == 0) {
                                    queried = dao.queryInt(
                                        "SELECT MAX(qid) FROM question WHERE qid>?",
                                        new String[]{"100000"},
                                        100000
                                    );
                                    questionID = queried + 1;
                                    newQuestion = true;
                                } else {
                                    // A given qid updates its row if that row exists; otherwise a
                                    // new row is inserted with that id.
                                    queried = dao.queryInt(
                                        "SELECT COUNT(qid) FROM question WHERE qid=?",
                                        new String[]{"" + questionID},
                                        0
                                    );
                                    if (queried == 0) {
                                        newQuestion = true;
                                    } else {
                                        newQuestion = false;
                                    }
                                }
                                if (newQuestion) {
                                    sql = "INSERT INTO question(qid, question, answer, hint, description, wavfilename, pronounce, mode, ctime, utime, ext1, ext2, ext3, ext4, ext5) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, '', '', '', '', '')";
                                    final String[] args = new String[]{
                                        "" + questionID,
                                        question,
                                        correctAnswer,
                                        hint,
                                        description,
                                        wavFileName,
                                        correctAnswerPhoneme,
                                        "" + mode,
                                        "" + createTime,
                                        "" + correctAnswerUpdateTime
                                    };
                                    dao.execSql(sql, args);
                                } else {
                                    sql = "UPDATE question SET question=?, answer=?, hint=?, description=?, wavfilename=?, pronounce=?, mode=?, ctime=?, utime=? WHERE qid=?";
                                    final String[] args = new String[]{
                                        question,
                                        correctAnswer,
                                        hint,
                                        description,
                                        wavFileName,
                                        correctAnswerPhoneme,
                                        "" + mode,
                                        "" + createTime,
                                        "" + correctAnswerUpdateTime,
                                        "" + questionID
                                    };
                                    dao.execSql(sql, args);
                                }
                                // Each problem, whether new or updated, also gets a section row
                                // linking eid to its qid. This insert runs for updated questions
                                // as well.
                                dao.execSql(
                                    "INSERT INTO section(sid, qid) VALUES(?, ?)",
                                    new String[]{"" + eid, "" + questionID}
                                );
                                // Returning to state 1 lets the next problem start tag reset the
                                // fields.
                                parseState = 1;
                                if (sectionImporter != null) {
                                    importJsonCount = importJsonCount + 1;
                                    name = null;
                                    // report progress only when the percentage grows
                                    int percent = (int) (100.0d * (((double) importJsonCount) / ((double) jsonCount)));
                                    if (percent > updatedPercent) {
                                        sectionImporter.updateProgress(importJsonCount, jsonCount);
                                        updatedPercent = percent;
                                    }
                                } else {
                                    name = null;
                                }
                            } else {
                                name = null;
                            }
                        } else if (currentEventType == XmlPullParser.TEXT && name != null) {
                            // Text is routed by the last start tag. qid, mode, ctime and utime go
                            // through Integer.parseInt and, on bad digits, fail the import the
                            // same way.
                            String text = xmlPullParser.getText();
                            switch (name) {
                                case "question":
                                    question = text;
                                    break;
                                case "pronounce":
                                    correctAnswerPhoneme = text;
                                    break;
                                case "mode":
                                    mode = Integer.parseInt(text);
                                    break;
                                case "ctime":
                                    createTime = Integer.parseInt(text);
                                    break;
                                case "utime":
                                    correctAnswerUpdateTime = Integer.parseInt(text);
                                    break;
                                case "hint":
                                    hint = text;
                                    break;
                                case "description":
                                    description = text;
                                    break;
                                case "qid":
                                    questionID = Integer.parseInt(text);
                                    break;
                                case "answer":
                                    correctAnswer = text;
                                    break;
                                case "wavfilename":
                                    wavFileName = text;
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        continue;
                    }
                }
            }
            // Reached only when the loop hits END_DOCUMENT without an exception; this is the only
            // place the transaction is marked to commit.
            dao.getDatabase().setTransactionSuccessful();
            // A final call reports jsonCount of jsonCount, because the in-loop reports can stop
            // below 100 percent.
            if (sectionImporter != null) sectionImporter.updateProgress(jsonCount, jsonCount);
            result = true;
        } catch (XmlPullParserException | IOException ex) {
            AppLog.logThrowable(ex);
            result = false;
        } finally {
            dao.getDatabase().endTransaction();
        }
        long elapsed = System.currentTimeMillis() - startTimeMs;
        AppLog.logWithCaller("  import done. elapsed:" + elapsed + "[ms]");
        return result;
    }
}
