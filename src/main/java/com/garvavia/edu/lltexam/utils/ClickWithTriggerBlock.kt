/*
 * Adapts a View.OnClickListener to a (View) -> Unit function; invoke ignores its argument and
 * always passes the stored view.
 */
package com.garvavia.edu.lltexam.utils

import android.view.View

internal class ClickWithTriggerBlock(
    private val originBlock: View.OnClickListener,
    private val thisClickWithTrigger: View
) : (View) -> Unit {
    override operator fun invoke(p1: View) {
        originBlock.onClick(thisClickWithTrigger)
    }
}
