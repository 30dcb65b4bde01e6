package app.db;

/**
 * Holds two ints, such as a question's last answer time and its first-round mistake time; both
 * start at zero.
 */
public class IntPair {
    public int first;
    public int second;

    public IntPair() {
        this.first = 0;
        this.second = 0;
    }
}
