/*
 * Adds no behaviour: only the layout-inflation constructor, which passes context and attributes
 * straight to ListView.
 */
package jp.quasatro.pssalpha.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The question lists' ListView.
 */
public class MyListView extends ListView {
    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
