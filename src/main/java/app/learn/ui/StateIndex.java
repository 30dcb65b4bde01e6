/*
 * Plain subtraction with no range check: 3 gives 2, and 0 gives -1.
 */
package app.learn.ui;

/**
 * Maps a 1-based state value (screenState, phase) to its 0-based position: 1 gives 0.
 */
public final class StateIndex {
    public static int of(int value) {
        return value - 1;
    }
}
