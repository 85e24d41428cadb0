/*
 * Shows a one-button alert dialog, built either from string resource ids or from plain strings,
 * and logs the message first. The OK button has a null listener, so tapping it only closes the
 * dialog.
 */
package com.garvavia.edu.lltexam.utils

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.garvavia.edu.lltexam.R

object AlertDialogUtils {
    fun showAlertRes(context: Context, titleId: Int, messageId: Int) {
        Logger.logInfo("LLTUIUtils", "ShowAlertDialog $messageId")
        val builder = AlertDialog.Builder(context)
        builder.setTitle(titleId)
        builder.setMessage(messageId)
        builder.setPositiveButton(R.string.ok, null)
        builder.create().show()
    }

    fun showAlert(context: Context, title: String, message: String) {
        Logger.logInfo("LLTUIUtils", "ShowAlertDialog $message")
        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setPositiveButton(R.string.ok, null)
        builder.create().show()
    }
}
