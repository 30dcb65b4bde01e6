/*
 * Loads a drawable resource by id with a null theme, so theme attributes inside it are not
 * resolved.
 */
package app.progress;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public final class DrawableUtilsKt {
    public static final Drawable loadDrawable(Resources resources, int id) {
        return resources.getDrawable(id, null);
    }
}
