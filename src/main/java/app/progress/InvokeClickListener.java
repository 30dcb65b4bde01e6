/*
 * Adapts a no-argument Kotlin function to a view click listener, running it on each click and
 * discarding its result.
 */
package app.progress;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final class InvokeClickListener implements View.OnClickListener {

    public final Function0 action;

    public InvokeClickListener(Function0 action) {
        this.action = action;
    }

    @Override
    public final void onClick(View it) {
        this.action.invoke();
    }
}
