/*
 * Callback with no arguments; as a fun interface it can be passed as a lambda.
 */
package callback

/**
 * 用户确认后的回调
 */
fun interface ConfirmCallback {
    fun invoke()
}
