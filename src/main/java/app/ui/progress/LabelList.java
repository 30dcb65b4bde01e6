/*
 * Collects labelled score entries, each giving a total and a correct count, in the order they are
 * added.
 */
package app.ui.progress;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class LabelList {
    public ArrayList<LabelEntry> labels = new ArrayList<>();

    /**
     * An inner, non-static class, so each entry holds a reference to the LabelList that created
     * it.
     */
    public final class LabelEntry {
        public int correct;
        public String label;
        public int total;

        public LabelEntry(int total, int correct, String label) {
            Intrinsics.checkNotNullParameter(label, "label");
            this.total = total;
            this.correct = correct;
            this.label = label;
        }
    }

    /**
     * Appends in call order; equal entries are kept as separate entries.
     */
    public final void addLabel(int total, int correct, String label) {
        Intrinsics.checkNotNullParameter(label, "label");
        this.labels.add(new LabelEntry(total, correct, label));
    }
}
