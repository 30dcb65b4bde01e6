/*
 * Appends one DialogItem to the wrapper's items, so it must run before show(). The lambda is
 * wrapped as the cell's click listener.
 */
package ui.popup.grid.menu

import android.content.res.Resources
import app.progress.DrawableUtilsKt
import app.progress.InvokeClickListener

/**
 * Adds a cell with the drawable as its icon; a tap runs action.
 */
fun DialogWrapper.addMenuItem(title: String, resources: Resources, drawableId: Int, action: () -> Unit) {
    items.add(DialogItem().also {
        it.icon = DrawableUtilsKt.loadDrawable(resources, drawableId)
        it.title = title
        it.action = InvokeClickListener(action)
    })
}
