package app.db;

/**
 * Holds a question id and an element id; both start at zero.
 */
public class IntPair {
    public int qid;
    public int eid;

    public IntPair() {
        this.qid = 0;
        this.eid = 0;
    }
}
