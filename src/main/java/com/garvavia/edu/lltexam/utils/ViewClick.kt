/*
 * Suspend click helpers: debounceWithDelay waits delayMillis, runs block, then clears the view's
 * Job tag through bindJob; runOriginClick forwards the click to a listener.
 */
package com.garvavia.edu.lltexam.utils

import android.view.View
import kotlinx.coroutines.delay

internal suspend fun debounceWithDelay(view: View, delayMillis: Long, block: suspend (View) -> Unit) {
    Logger.logVerbose("ViewClick", "start: ${System.currentTimeMillis()}")
    delay(delayMillis)
    Logger.logVerbose("ViewClick", "end: ${System.currentTimeMillis()}")
    block(view)
    bindJob(view, null)
}

internal suspend fun runOriginClick(originBlock: View.OnClickListener, view: View) {
    originBlock.onClick(view)
}
