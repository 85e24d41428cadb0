/*
 * Builds dialogs without showing them, so callers must call show() on the result. The alert
 * builders make OK/Cancel dialogs that differ only in the positive button label, and
 * createMessageDialog reuses createCustomDialog with back and outside-touch cancelling turned on.
 * createProgressDialog inflates a spinner layout and passes it to createFullScreenDialog, which
 * applies the theme and cancel flags. When the dialog is not cancelable, that method also binds
 * the back key to closing the dialog and finishing the activity.
 */
package com.garvavia.edu.lltexam.utils

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.garvavia.edu.lltexam.R

object DialogHelper {
    @JvmStatic
    fun createCustomDialog(activity: Activity?, message: String?, touchOutside: Boolean, cancelable: Boolean,
                           okListener: DialogInterface.OnClickListener?, cancelListener: DialogInterface.OnClickListener?): Dialog {
        // A null activity throws NullPointerException here, so callers must pass a live Activity.
        val builder = AlertDialog.Builder(activity!!).setNegativeButton(R.string.cancel, cancelListener)
                .setPositiveButton(R.string.ok, okListener).setCancelable(cancelable).setMessage(message)
        val dlg = builder.create()
        //设置点击对话框外面是否关闭
        dlg.setCanceledOnTouchOutside(touchOutside)
        return dlg
    }

    /**
     * 创建一个全屏背景的dialog
     *
     * @param activity            创建的 Activity
     * @param contentView         dialog content view
     * @param cancelable          是否要取消
     * @param canceledOnTouchOutside 是否可点击外部取消dialog
     * @param theme               dialog style
     * @return return  dialog
     */
    private fun createFullScreenDialog(activity: Activity, contentView: View?, canceledOnTouchOutside: Boolean
                       ,cancelable: Boolean, theme: Int): Dialog {
        var theme = theme
        // -1 stands for the default full-screen style; any other value is used as the theme
        // unchanged.
        if (theme == -1) {
            theme = R.style.Dialog_FullScreen
        }
        val dialog = Dialog(activity, theme)
        dialog.setContentView(contentView!!)
        dialog.setCancelable(cancelable)
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside)
        //屏蔽返回键
        if (!cancelable) {
            //屏蔽返回键s终结activity
            dialog.setOnKeyListener { dialog1: DialogInterface, keyCode: Int, event: KeyEvent ->
                if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog1.dismiss()
                    activity.finish()
                }
                false
            }
        }
        return dialog
    }

    @JvmStatic
    fun createProgressDialog(activity: Activity, message: CharSequence?, touchOutside: Boolean, cancelable: Boolean): Dialog {
        val view = LayoutInflater.from(activity).inflate(R.layout.progress_hub, null)
        val dialog = createFullScreenDialog(activity, view, touchOutside, cancelable, -1)
        dialog.setCanceledOnTouchOutside(touchOutside)
        //设置图片
        val spinner = view.findViewById<ImageView>(R.id.spinnerImageView)
        val animation = AnimationUtils.loadAnimation(activity, R.anim.loading_anim)
        // The animation starts as soon as the dialog is created, before it is shown.
        spinner.startAnimation(animation)
        //设置加载内容
        val dialogMessage = view.findViewById<TextView>(R.id.message)
        // TextUtils.isEmpty treats both null and "" as empty, so the text view is hidden and only
        // the spinner appears.
        if (TextUtils.isEmpty(message)) {
            dialogMessage.visibility = View.GONE
        } else {
            dialogMessage.text = message
            dialogMessage.visibility = View.VISIBLE
        }
        return dialog
    }

    @JvmStatic
    fun createDialogWithButtonRes(activity: Activity?, message: String?, touchOutside: Boolean, cancelable: Boolean,
                                  okButtonRes: Int, okListener: DialogInterface.OnClickListener?,
                                  cancelListener: DialogInterface.OnClickListener?): Dialog {
        val builder = AlertDialog.Builder(activity!!).setNegativeButton(R.string.cancel, cancelListener)
                .setPositiveButton(okButtonRes, okListener).setCancelable(cancelable).setMessage(message)
        val dialog = builder.create()
        //设置点击对话框外面是否关闭
        dialog.setCanceledOnTouchOutside(touchOutside)
        return dialog
    }

    fun createMessageDialog(activity: Activity?, message: String?, cancelListener: DialogInterface.OnClickListener?): Dialog {
        // cancelListener is passed in the OK listener slot and null in the cancel slot, so the
        // callback fires on the positive button and Cancel just closes the dialog.
        return createCustomDialog(activity, message, true, true, cancelListener, null)
    }
}
