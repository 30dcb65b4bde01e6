/*
 * A fixed, ascending list of size strings: index 0 is 8 and the last is 32.
 */
package app.learn.ui;

/**
 * The font sizes, in pt, that the design dialog and the settings screen offer; "12" is the default.
 */
public final class FontSizes {
    public static final String[] sizes = {"8", "10", "12", "14", "16", "18", "20", "24", "28", "32"};
}
