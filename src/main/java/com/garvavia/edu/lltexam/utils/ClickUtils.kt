/*
 * Debounces view clicks by keeping the last click time in a tag on each view, so no state is held
 * outside the view. clickWithTrigger runs block only when delay ms have passed since the previous
 * click, and bindJob stores a Job under a separate tag.
 */
package com.garvavia.edu.lltexam.utils

import android.view.View
import com.garvavia.edu.lltexam.R
import kotlinx.coroutines.Job

fun bindJob(view: View, job: Job?) {
    setJobTag(view, job)
}

private fun shouldTrigger(view: View, delay: Long): Boolean {
    val currentTime = System.currentTimeMillis()
    val isValid = (currentTime - getLastClickTime(view)) >= delay
    // The time is recorded even when a click is rejected, so steady tapping keeps extending the
    // wait: with delay 600, taps at 0, 400 and 800 run only the first.
    setLastClickTime(view, currentTime)
    return isValid
}

/**
 * 防抖点击：相隔时间内的重复点击不执行
 *
 * @param delay 相隔时间
 * @param block 执行事件
 */
fun View.clickWithTrigger(delay: Long = 600, block: (View) -> Unit) {
    this.setOnClickListener { view ->
        triggerClick(delay, view, block)
    }
}

private fun View.triggerClick(delay: Long, view: View, block: (View) -> Unit) {
    Logger.logVerbose("ViewClick", "start: ${System.currentTimeMillis()}")
    if (shouldTrigger(this, delay)) {
        Logger.logVerbose("ViewClick", "end: ${System.currentTimeMillis()}")
        block(view)
    }
}

private fun getLastClickTime(view: View): Long {
    val tag = view.getTag(R.id.trigger_last_time_id)
    return if (tag != null) {
        tag.toString().toLong()
    } else {
        0L
    }
}

private fun setJobTag(view: View, job: Job?): Unit {
    view.setTag(R.id.job_id, job)
}

private fun setLastClickTime(view: View, time: Long) {
    view.setTag(R.id.trigger_last_time_id, time)
}
