package j.b.b.i;

/**
 * Maps a 1-based state value (screenState, phase) to its 0-based position: 1 gives 0.
 */
public final class c {
    public static int c(int value) {
        return value - 1;
    }
}
