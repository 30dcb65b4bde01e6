/*
 * Builds and shows a popup from the items list. Each show() creates a new Dialog, lays the items
 * out row by row in a white vertical LinearLayout, then positions the window. Items, columns and
 * layoutMode are read only when show() runs, so set them first.
 */
package ui.popup.grid.menu;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A popup menu whose items are icon-and-title cells in a grid of `columns` columns. Layout mode 2
 * opens it just below its anchor view; any other mode centres it. Tapping a cell runs its action.
 */
public class DialogWrapper {
    public final View anchor;
    public final Activity activity;
    public final ArrayList<DialogItem> items = new ArrayList<>();
    public int columns = 1;
    public int layoutMode = 0;
    public Dialog dialog;

    public DialogWrapper(View anchor, Activity activity) {
        this.anchor = anchor;
        this.activity = activity;
    }

    public void setLayoutMode(int mode) {
        layoutMode = mode;
    }

    public void show() {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);

        LinearLayout grid = new LinearLayout(activity);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setBackgroundColor(Color.WHITE);
        LinearLayout row = null;
        for (int i = 0; i < items.size(); i++) {
            // A new row starts every columns items, so columns must be at least 1. With 3 columns
            // and 7 items, indices 0, 3 and 6 open rows of 3, 3 and 1 cells.
            if (i % columns == 0) {
                row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                grid.addView(row);
            }
            DialogItem item = items.get(i);
            TextView cell = new TextView(activity);
            cell.setText(item.title);
            cell.setTextColor(Color.BLACK);
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(12, 12, 12, 12);
            cell.setCompoundDrawablesWithIntrinsicBounds(null, item.icon, null, null);
            cell.setOnClickListener(item.action);
            // Width 0 with weight 1 splits each row's width evenly among that row's own cells, so
            // a lone cell in the last row spans the whole row.
            row.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        dialog.setContentView(grid);

        Window window = dialog.getWindow();
        // A transparent window background leaves only the white grid visible.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (layoutMode == 2) {
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // Places the popup's top just under the anchor: an anchor at screen y 300 that is 48
            // high gives y 348, measured from the top gravity.
            params.y = location[1] + anchor.getHeight();
            window.setAttributes(params);
        }
        dialog.show();
    }
}
