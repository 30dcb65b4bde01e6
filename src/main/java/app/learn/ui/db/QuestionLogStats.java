/*
 * A mutable record keyed by qid and did. Every tally starts at zero, and callers set each field
 * directly.
 */
package app.learn.ui.db;

/**
 * One question's tallies in a learning session, written to daily_question_log and question_log.
 */
public class QuestionLogStats {
    public int qid = 0;
    public int did = 0;
    public int firstCorrect = 0;
    public int firstWrong = 0;
    public int secondCorrect = 0;
    public int secondWrong = 0;
    public int replySec = 0;
}
