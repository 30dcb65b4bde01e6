/*
 * Long-click listener that consumes every long click by returning true, shared as one instance.
 */
package jp.quasatro.pssalpha

import android.view.View

internal class LongClickConsumer : View.OnLongClickListener {

    override fun onLongClick(v: View): Boolean {
        return true
    }

    companion object {

        val instance = LongClickConsumer()
    }
}
