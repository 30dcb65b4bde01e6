package app.db;

/**
 * One daily_log row of a learning session: its did, its lid, start and end times in epoch
 * seconds, and strokes.
 */
public class ReplyCounts {
    public int did = 0;
    public int lid = 0;
    public int startTime = 0;
    public int endTime = 0;
    public int strokes = 0;
}
