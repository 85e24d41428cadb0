/*
 * Wraps an OnClickListener as a Kotlin function whose invoke discards its argument and calls
 * onClick with the view captured at construction.
 */
package com.garvavia.edu.lltexam.utils

import android.view.View

internal class DebounceClickWidthHandlerBlock(
    private val originBlock: View.OnClickListener,
    private val thisDebounceClickWidthHandler: View
) : (View) -> Unit {
    override operator fun invoke(p1: View) {
        originBlock.onClick(thisDebounceClickWidthHandler)
    }
}
