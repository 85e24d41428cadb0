/*
 * AsyncTask-like base class on a main-thread coroutine scope: execute calls onPreExecute, runs
 * doInBackground on the IO dispatcher, then calls onPostExecute on the main thread unless
 * cancelled. publishProgress and cancel post their callbacks to the same scope.
 */
package com.garvavia.edu.lltexam.utils

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 用协程实现的 AsyncTask：onPreExecute、onProgressUpdate、onPostExecute 和 onCancelled 在主线程执行，
 * doInBackground 在后台线程执行。取消后立即通知 onCancelled，不再调用 onPostExecute。
 */
abstract class CoroutinesAsyncTask<Params, Progress, Result>(private val taskName: String) {
    private val scope = MainScope()
    private var job: Job? = null

    /**
     * Volatile because the flag is written and read from different threads.
     */
    @Volatile
    var isCancelled = false
        private set

    protected abstract fun doInBackground(vararg params: Params?): Result?

    protected open fun onPreExecute() {}

    protected open fun onPostExecute(result: Result?) {}

    protected open fun onProgressUpdate(vararg values: Progress?) {}

    protected open fun onCancelled(result: Result?) {}

    fun execute(vararg params: Params?) {
        // Runs synchronously in the calling thread before the coroutine starts.
        onPreExecute()
        job = scope.launch(CoroutineName(taskName)) {
            val result = withContext(Dispatchers.IO) { doInBackground(*params) }
            if (!isCancelled) {
                onPostExecute(result)
            }
        }
    }

    protected fun publishProgress(vararg values: Progress?) {
        scope.launch {
            if (!isCancelled) {
                onProgressUpdate(*values)
            }
        }
    }

    fun cancel(mayInterruptIfRunning: Boolean): Boolean {
        // Only the first cancel returns true and reports onCancelled, always with a null result.
        if (isCancelled) {
            return false
        }
        isCancelled = true
        scope.launch { onCancelled(null) }
        if (mayInterruptIfRunning) {
            // Cancelling the job does not stop blocking work inside doInBackground; it only keeps
            // the coroutine from resuming after it.
            job?.cancel()
        }
        return true
    }
}
