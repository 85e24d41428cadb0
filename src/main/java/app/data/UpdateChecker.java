/*
 * Checks a remote text file for a newer app version and, if there is one, offers to download and
 * install the APK. checkUpdate starts a VersionCheckTask that fetches the first line and compares
 * its leading version field with appVersion. It then hands either that line or a message string to
 * the UI thread. The notice dialog leads to the download dialog, whose download runs on a
 * background executor; its listener stores progress in a shared field and posts numbered messages
 * to UpdateHandler. The handler then updates the bar, installs the file or reports failure. Both
 * the task and the handler hold the checker weakly and do nothing once it is collected.
 */
package app.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garvavia.edu.lltexam.R;
import com.garvavia.edu.lltexam.app.ExamApplication;
import com.garvavia.edu.lltexam.utils.CoroutinesAsyncTask;
import com.garvavia.edu.lltexam.utils.DisplayUtils;
import com.garvavia.edu.lltexam.utils.Logger;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Vector;

import executor.AppExecutors;

public class UpdateChecker {
    private static final String TAG = "UpdateChecker";

    /**
     * Local version that the remote version is compared against, one dot-separated numeric part at
     * a time.
     */
    public static String appVersion = "1.2.0";

    private final Context context;
    private CoroutinesAsyncTask updateTask;

    private ProgressDialog checkDialog;
    private Dialog noticeDialog, downloadDialog;

    /**
     * Decides whether the checking dialog and its result text are shown; a check without dialogs
     * only surfaces the notice when an update exists.
     */
    private boolean showDialogFlag = false;
    private TextView messageView;

    private final String filesDir;

    private Handler handler;

    private ProgressBar progressBar;

    /**
     * 下载进度
     */
    private int progress;
    private Toast toast;

    public UpdateChecker(Context context) {
        this.context = context;
        filesDir = context.getFilesDir().getPath();
        Log.i(TAG, "FileDir=" + filesDir);

        // The handler keeps only a weak reference, so pending messages do not keep this checker
        // and its Context alive.
        handler = new UpdateHandler(this);
    }

    /**
     * 下载程序安装包
     *
     * @param urlStr   - 下载地址
     * @param listener - 通知回调
     */
    private void downloadApk(String urlStr, HttpDownload.DownloadListener listener) {
        // Writes to the same file path that message 2 later passes to the installer.
        if(!HttpDownload.download(urlStr, filesDir + "/lltmath.apk", listener)) {
            Logger.logInfo(TAG, "download apk failed");
        }
    }

    private static void onCancelDownload(DialogInterface dialog, int which) {
        dialog.dismiss();

        // Closes the dialog and then asks the running download to stop.
        HttpDownload.cancel();
    }

    /**
     * 弹出下载进度对话框
     *
     * @param url 参数
     */
    private void showDownloadDialog(String url) {
        // Message 5 cancels any visible toast before this dialog appears.
        handler.sendEmptyMessage(5);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.ver_update);

        View v = View.inflate(context, R.layout.progress, null);
        progressBar = v.findViewById(R.id.progress);
        progressBar.setMax(100);
        progressBar.setProgress(0);

        messageView = v.findViewById(R.id.message);
        messageView.setText(R.string.current_download_progress);

        builder.setView(v);
        builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> onCancelDownload(dialogInterface, i));

        downloadDialog = builder.create();
        downloadDialog.show();
        // Set after show so the dialog can only be closed through the Cancel button, which also
        // stops the download.
        downloadDialog.setCancelable(false);

        // The download starts only after the dialog and its views exist, because progress messages
        // write to progressBar and messageView.
        startDownload(url);
    }

    private static void onCancelledByUser(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onDownloadConfirmed(String urlStr, DialogInterface dialog, int which) {
        dialog.dismiss();

        showDownloadDialog(urlStr);
    }

    /**
     * Used when no update is available: shows the result text in the checking dialog, switches it
     * to a full determinate bar and relabels its button as close.
     */
    private void updateCheckProgress(String msg) {
        if(null != checkDialog) {
            checkDialog.setMessage(msg);
            checkDialog.setIndeterminate(false);
            checkDialog.setMax(100);
            checkDialog.setProgress(100);

            TextView confirm = checkDialog.getButton(Dialog.BUTTON_POSITIVE);
            if(confirm != null) {
                confirm.setText(R.string.close);
            }
        }
    }

    private void showNoticeDialog(String version) {
        Logger.logInfo(TAG, "showNoticeDialog ver=" + version);

        // 避免网络检查时的提示
        handler.sendEmptyMessage(5);

        // The line is expected as version|details|download URL; with fewer than three fields an
        // error is logged and no dialog appears.
        String[] parts = version.split("\\|");
        if(parts.length < 3) {
            Logger.logError(TAG, ExamApplication.getInstance().getString(R.string.err_update_ver));
            return;
        }
        String newVer = parts[0];
        String newVerDetail = parts[1];
        String fileURL = parts[2];

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // 设置对话框图标
        builder.setIcon(android.R.drawable.ic_dialog_info);
        // 设置对话框标题
        builder.setTitle(R.string.ver_update);

        // 设置提示信息
        String fmt = ExamApplication.getInstance().getString(R.string.fmt_update_new_version);
        // The format string receives the new version first, then its details.
        String msg = String.format(Locale.getDefault(), fmt, newVer, newVerDetail);
        builder.setMessage(msg);

        // 设置更新按钮
        builder.setPositiveButton(R.string.download, (dialogInterface, i) -> onDownloadConfirmed(fileURL, dialogInterface, i));

        // 设置稍后更新按钮
        builder.setNegativeButton(R.string.action_later, (dialogInterface, i) -> onCancelledByUser(dialogInterface, i));

        noticeDialog = builder.create();
        noticeDialog.show();
    }

    /**
     * 显示检查提示
     */
    private void showCheckingDialog() {
        checkDialog = new ProgressDialog(context);
        checkDialog.setIcon(android.R.drawable.ic_dialog_info);
        checkDialog.setTitle(R.string.hint);
        checkDialog.setMessage(ExamApplication.getInstance().getString(R.string.in_checking));
        checkDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        checkDialog.setCancelable(false);
        checkDialog.setIndeterminate(true);

        checkDialog.setButton(ExamApplication.getInstance().getString(R.string.cancel), (dialogInterface, i) -> onCheckCancelled(dialogInterface, i));
        checkDialog.show();
    }

    private void dismissCheckingDialog() {
        if(null == checkDialog) {
            return;
        }

        checkDialog.dismiss();
    }

    /**
     * Dismisses the dialog and cancels the check task; the same handler also runs after the button
     * was relabeled as close, when the task has already finished.
     */
    private void onCheckCancelled(DialogInterface dialog, int which) {
        dialog.dismiss();

        // 取消正在进行中的检查新版本任务
        updateTask.cancel(true);
    }

    /**
     * 弹出toast
     *
     * @param text 消息内容
     */
    private void showToast(String text) {
        // A single Toast is reused, so a new message replaces the shown text instead of queuing
        // another toast.
        if(toast == null) {
            toast =
                    Toast.makeText(context, text, Toast.LENGTH_LONG);
        }

        toast.setText(text);

        toast.show();
    }

    private void cancelToast() {
        if(toast != null) {
            toast.cancel();
        }
    }

    private void startDownload(String urlStr) {
        HttpDownload.DownloadListener listener = new HttpDownload.DownloadListener() {
            @Override
            public void onProgress(int current, int total) {
                // Float division keeps the fraction: 512 of 2048 bytes gives 0.25, times 100 is
                // 25, which message 1 then displays.
                progress = (int) (100 * ((float) current / (float) total));
                handler.sendEmptyMessage(1);

                // Reaching the total counts as completion and triggers the install through message
                // 2.
                if(current == total) {
                    handler.sendEmptyMessage(2);
                }
            }

            @Override
            public void onFailure() {
                handler.sendEmptyMessage(3);
            }
        };

        // The download blocks, so it runs on the executor's background thread; its results reach
        // the UI only through handler messages.
        AppExecutors.getInstance()
                    .runInBackground(() -> downloadApk(urlStr, listener));
    }

    /**
     * 检查软件更新，会取消之前的检查任务
     *
     * @param showDialog 是否显示对话框
     * @return 总是返回true
     */
    public boolean checkUpdate(boolean showDialog) {
        // Stored before the new task is created because onPreExecute and onVersionResult read it.
        showDialogFlag = showDialog;

        //取消上次的任务
        if(updateTask != null) {
            // Cancels a still running check so that only the newest task presents results.
            updateTask.cancel(true);
        }

        updateTask = new VersionCheckTask(this);
        updateTask.execute(new String[] {""});

        return true;
    }

    private static final class VersionCheckTask extends CoroutinesAsyncTask {
        private boolean updateAvailable = false;
        /**
         * Weak so a running check does not keep the checker and its Context alive after the screen
         * is gone.
         */
        private final WeakReference ownerRef;

        VersionCheckTask(UpdateChecker owner) {
            super("UpdateTask");
            ownerRef = new WeakReference(owner);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchRemoteVersion((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onVersionResult((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            UpdateChecker owner = (UpdateChecker) ownerRef.get();
            if (owner == null) {
                return;
            }
            if (owner.showDialogFlag) {
                owner.showCheckingDialog();
            }
        }

        protected String fetchRemoteVersion(String[] params) {
            // Reset because this flag tells onVersionResult whether the returned string is a
            // version line or a message.
            updateAvailable = false;

            String version;
            try {
                // The remote file is decoded as GB2312, and only its first line is used.
                Vector v = HttpDownload.readLines("http://downloads.example/exam/ver.txt", "GB2312");
                if(v.isEmpty()) {
                    Logger.logError(TAG, "downloadUrl failed v.size=0");
                    return ExamApplication.getInstance().getString(R.string.err_update_failed);
                }

                // 版本信息，各字段以|分隔，第一段是版本号
                version = (String) v.elementAt(0);
                if(version == null) {
                    return ExamApplication.getInstance().getString(R.string.err_update_failed);
                }
            } catch (IOException e) {
                e.printStackTrace();
                Logger.logError(TAG, "downloadUrl failed " + e.getMessage());
                return ExamApplication.getInstance().getString(R.string.err_network_error);
            }

            // split drops trailing empty strings, so a line made only of "|" characters yields
            // zero parts and is treated as a failed check.
            String[] parts = version.split("\\|");
            if(parts.length == 0) {
                return ExamApplication.getInstance().getString(R.string.err_update_failed);
            }

            String remoteVersion = parts[0];

            Logger.logInfo(TAG, "remote ver=" + remoteVersion + " local ver=" + appVersion);
            // Each dot-separated part compares as a number, so 1.10.0 is newer than 1.2.0.
            String[] remote = remoteVersion.split("\\."), local = appVersion.split("\\.");
            int cmp = 0;
            for (int i = 0; cmp == 0 && i < Math.max(remote.length, local.length); i++) {
                // Non-digits are removed and "0" is prepended so every part parses: "2b" becomes
                // "02", which is 2, and "" becomes "0". A missing part counts as 0, so "1.2"
                // equals "1.2.0". The loop stops at the first difference, so remote "1.3" against
                // local "1.2.0" gives cmp 1.
                cmp = Long.compare(i < remote.length ? Long.parseLong("0" + remote[i].replaceAll("\\D", "")) : 0,
                        i < local.length ? Long.parseLong("0" + local[i].replaceAll("\\D", "")) : 0);
            }
            // An equal or older remote version reports that no update was found.
            if(cmp <= 0) {
                // 已经是最新版本！
                return ExamApplication.getInstance().getString(R.string.no_update_found);
            } else {
                updateAvailable = true;
                // The whole line is returned so showNoticeDialog can read the details and the URL.
                return version;
            }
        }

        protected void onVersionResult(String result) {
            // The base post-execute step runs first, even when the owner has been collected.
            super.onPostExecute(result);

            UpdateChecker owner = (UpdateChecker) ownerRef.get();
            if (owner == null) {
                return;
            }

            // With an update, the checking dialog is closed and the notice is shown whether or not
            // dialogs were requested; otherwise the message is shown only when dialogs were
            // requested.
            if (updateAvailable) {
                if (owner.showDialogFlag) {
                    owner.dismissCheckingDialog();
                }

                owner.showNoticeDialog(result);
            } else {
                if (owner.showDialogFlag) {
                    owner.updateCheckProgress(result);
                }
            }
        }

	}

    private static final class UpdateHandler extends Handler {
        private final WeakReference ownerRef;

        UpdateHandler(UpdateChecker owner) {
            ownerRef = new WeakReference(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            UpdateChecker owner = (UpdateChecker) ownerRef.get();
            if(owner == null) {
                return;
            }

            // Message codes: 1 updates progress, 2 means the download finished, 3 means it failed,
            // 4 shows msg.obj as a toast, and 5 cancels the toast.
            switch (msg.what) {
                /* 更新进度条 */
                case 1:
                    Log.i(TAG, "download =" + owner.progress);
                    owner.progressBar.setProgress(owner.progress);

                    String fmt = ExamApplication.getInstance().getString(R.string.fmt_download_progress);
                    String txt = String.format(Locale.getDefault(), fmt, owner.progress);
                    owner.messageView.setText(txt);
                    break;
                /* 下载结束 */
                case 2:
                    Log.i(TAG, "download over");
                    owner.downloadDialog.dismiss();

                    String filePath = owner.filesDir + "/lltmath.apk";
                    // The cast requires the Context given to the constructor to be an Activity.
                    DisplayUtils.installApk((Activity) owner.context, filePath);
                    break;
                /* 下载出错 */
                case 3:
                    // Closes both dialogs before the error toast; noticeDialog was already
                    // dismissed when the download was confirmed.
                    owner.noticeDialog.dismiss();
                    owner.downloadDialog.dismiss();
                    owner.showToast(
                            ExamApplication.getInstance().getString(R.string.err_network_error));
                    break;
                /* 显示提示 */
                case 4:
                    // Requires msg.obj to be non-null; the toast shows its toString text.
                    owner.showToast(msg.obj.toString());
                    break;

                /* 取消TOAST */
                case 5:
                    owner.cancelToast();
                    break;

                default:
                    break;
            }

        }
    }

}
