package app.db;

/**
 * Per-outcome reply tallies; totalCount is stored separately, not computed here.
 */
public class ReplyCounts {
    public int correctCount = 0;
    public int wrongCount = 0;
    public int skipCount = 0;
    public int totalCount = 0;
    public int strokes = 0;
}
