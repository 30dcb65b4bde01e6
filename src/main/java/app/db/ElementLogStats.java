/*
 * Holds the run count, total reply seconds and accomplish count from one element_log row.
 */
package app.db;

public class ElementLogStats {
    public int runCount = 0;
    public int replySeconds = 0;
    public int accomplishCount = 0;
}
