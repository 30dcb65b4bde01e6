/*
 * A null icon gives a title-only cell, and a null action leaves the cell with no click handler.
 */
package ui.popup.grid.menu;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One cell of a DialogWrapper: an optional icon above its title, and the action a tap runs.
 */
public class DialogItem {
    public Drawable icon = null;
    public String title = "";
    public View.OnClickListener action = null;
}
