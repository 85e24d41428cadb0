/*
 * A fun interface, so callers may pass a lambda taking one Boolean.
 */
package app.callback

/**
 * 答题结果回调，correct 表示是否答对
 */
fun interface ExamCallback {
    fun invoke(correct: Boolean)
}
