package app.ui.progress;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class LabelList {
    public ArrayList<LabelEntry> labels = new ArrayList<>();

    /**
     * Inner, non-static class, so every entry belongs to an enclosing LabelList instance.
     */
    public final class LabelEntry {
        public int end;
        public String label;
        public int start;

        public LabelEntry(int startPos, int endPos, String label) {
            Intrinsics.checkNotNullParameter(label, "label");
            this.start = startPos;
            this.end = endPos;
            this.label = label;
        }
    }

    /**
     * Appends in call order; duplicate or overlapping ranges are kept as separate entries.
     */
    public final void addLabel(int start, int end, String label) {
        Intrinsics.checkNotNullParameter(label, "label");
        this.labels.add(new LabelEntry(start, end, label));
    }
}
