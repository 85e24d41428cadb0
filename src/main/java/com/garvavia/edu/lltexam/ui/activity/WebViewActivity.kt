/*
 * Shows a web page in a WebView and turns links to .apk, .zip and .kst files into actions instead
 * of page loads. Each link goes through the WebViewClient to handleUrl: .apk links open with an
 * ACTION_VIEW intent, and .zip and .kst links raise a confirm dialog whose OK button starts
 * DownloadLibTask. The task shows a progress dialog and downloads the file. It then reloads the
 * library list (.kst) or unzips exam.zip (.zip), and ends with a success or failure dialog.
 * confirmDialog, progressDialog and downloadTask are shared by the dialogs and the task, so cancel
 * buttons and repeat taps can reach them.
 */
package com.garvavia.edu.lltexam.ui.activity

import ando.file.core.FileUtils
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import app.data.LibraryManager
import app.data.ResourceManager
import app.data.ZipExtractor
import com.garvavia.edu.lltexam.R
import com.garvavia.edu.lltexam.base.BaseActivity
import com.garvavia.edu.lltexam.utils.CoroutinesAsyncTask
import com.garvavia.edu.lltexam.utils.HttpDownloader
import com.garvavia.edu.lltexam.utils.Logger
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Locale

class WebViewActivity : BaseActivity() {

    private lateinit var mWebView: WebView
    private var toolbar: Toolbar? = null
    private var url: String? = null

    private var confirmDialog: AlertDialog? = null
    private var progressDialog: ProgressDialog? = null
    private var downloadTask: CoroutinesAsyncTask<String, String, String>? = null

    /**
     * Holds the activity only through a WeakReference, and each callback returns early once the
     * activity is gone.
     */
    class DownloadLibTask(activity: WebViewActivity) :
        CoroutinesAsyncTask<String, String, String>("DownloadLibTask") {
        private val activityRef = WeakReference(activity)

        /**
         * This is the value the download callback returns each time; it stays true until
         * markCancelled clears it.
         */
        private var running = true
        private var downloader: HttpDownloader? = null
        /**
         * Holds the last code the downloader reported. It starts at 2, so a download that never
         * reports counts as failed, and only 3 leads to the success dialog.
         */
        private var resultCode = 2

        override fun onPreExecute() {
            super.onPreExecute()

            val activity = activityRef.get() ?: return

            activity.showProgress()
        }

        override fun onProgressUpdate(vararg values: String?) {
            super.onProgressUpdate(*values)

            val activity = activityRef.get() ?: return

            // the last character of the progress text is not part of the number
            val progressText = values[0]
            // A progress text of "45" plus one trailing character becomes "45", and then 45; a
            // null text gives 0.
            val percent = progressText?.substring(0, progressText.length - 1)

            // A text that does not parse as an integer is only logged, and the bar keeps its last
            // value.
            try {
                activity.updateProgress(percent?.toInt() ?: 0)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun doInBackground(vararg params: String?): String? {
            // Every path returns null; the outcome travels in resultCode instead of the task
            // result.
            val activity = activityRef.get() ?: return null
            Logger.logError(TAG, "doInBackground url=" + params[0])

            // .kst files go to the refresh data path under the name taken from the URL; anything
            // else is always saved as exam.zip in filesDir, the same path extractExamZip reads.
            var downloadDir: String = activity.libDirPath()
            val url = params[0]
            val fileName: String?
            if (url!!.contains(".kst")) {
                downloadDir = ResourceManager.getInstance().refreshDataPath()
                fileName = FileUtils.getFileNameFromPath(url, File.separatorChar)
            } else {
                fileName = EXAM_LIB_ZIP
            }

            downloader = HttpDownloader()
            // Each call of the callback first stores its code in resultCode, so the final dialog
            // reflects the last code reported.
            downloader!!.downloadFile(url, downloadDir, fileName) { result: Int, msg: String? ->

                resultCode = result

                // 3: download finished, 1: download stopped, anything else reports progress
                when (result) {
                    3 -> {
                        if (url.contains(".kst")) {
                            // The reload makes the newly saved .kst file show up in the library
                            // list.
                            LibraryManager.getInstance().reload()
                        } else {
                            // extract the zip file; a failed extraction is a failed download.
                            if (!activity.extractExamZip()) resultCode = 2
                        }
                    }

                    1 -> {
                    }

                    else -> {
                        publishProgress(msg)
                    }
                }

                // The callback's value is running, which becomes false after the task is
                // cancelled.
                running
            }

            return null
        }

        override fun onPostExecute(result: String?) {
            showResultDialog(result)
        }

        override fun onCancelled(result: String?) {
            // Cancelling sets resultCode to 1, so any later result dialog reports failure.
            markCancelled(result)
        }

        private fun markCancelled(s: String?) {
            Logger.logInfo(TAG, "onCancelled s=$s")
            resultCode = 1
            running = false
        }

        private fun showResultDialog(s: String?) {
            // This stands in for onPostExecute, so it calls the parent onPostExecute itself.
            super.onPostExecute(s)

            val activity = activityRef.get() ?: return

            activity.dismissProgress()

            // On success, OK closes the whole activity; on failure, the page stays open for
            // another try.
            if (resultCode == 3) {
                AlertDialog.Builder(activity)
                    .setTitle(R.string.hint)
                    .setMessage(R.string.download_lib_success)
                    .setPositiveButton(
                        R.string.ok
                    ) { _: DialogInterface?, _: Int -> activity.finish() }
                    .show()
            } else {
                AlertDialog.Builder(activity)
                    .setTitle(R.string.hint)
                    .setMessage(R.string.download_lib_failed)
                    .setNegativeButton(
                        R.string.ok
                    ) { _: DialogInterface?, _: Int -> }
                    .show()
            }
        }
    }

    private fun startDownload(url: String) {
        // A new task is made for every download and kept in downloadTask so the progress dialog's
        // Cancel button can reach it.
        downloadTask = DownloadLibTask(this)
        downloadTask!!.execute(url)
    }

    private fun showZipConfirm(url: String) {
        var libName: String? = null

        val begin = url.lastIndexOf("/")
        val end = url.indexOf(".zip")
        if (begin > 0 && end > 0) {
            libName = url.substring(begin + 1, end)
        }
        var hint = getResources().getString(R.string.confirm_lib_download_title)
        // When a library of that name already exists, the prompt warns about overwriting it and
        // shows its display name.
        if (libName != null) {
            val lib = LibraryManager.getInstance().getLibrary(libName)
            if (lib != null) {
                hint = String.format(
                    Locale.CHINA,
                    getResources().getString(R.string.confirm_lib_overwriten),
                    lib.name
                )
            }
        }

        var builder = AlertDialog.Builder(this)
        builder = builder.setTitle(R.string.hint)
            .setMessage(hint)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setPositiveButton(
                R.string.ok
            ) { _: DialogInterface?, _: Int ->
                startDownload(
                    url
                )

                // Clearing confirmDialog lets handleUrl accept the next .zip or .kst link.
                confirmDialog = null
            }
            .setNegativeButton(
                R.string.cancel
            ) { _: DialogInterface?, _: Int -> confirmDialog = null }
            // back or a tap outside closes it too
            .setOnDismissListener { confirmDialog = null }

        confirmDialog = builder.show()
    }



    private fun libDirPath(): String {
        // The trailing slash lets callers append a file name directly, as in libDirPath() +
        // EXAM_LIB_ZIP.
        return filesDir.path + "/"
    }

    private fun handleUrl(url: String?): Boolean {
        // The .apk test runs first, so a URL that also contains ".zip" or ".kst" still goes to
        // ACTION_VIEW.
        if (url != null && url.contains(".apk")) {
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
            return true
        } else if (url != null && url.isNotEmpty() && (url.contains(".zip") || url.contains(
                ".kst"
            )) && confirmDialog == null
        ) {
            if (url.contains(".zip")) {
                showZipConfirm(url)
            } else if (url.contains(".kst")) {
                showKstConfirm(url)
            }
            return true
        } else {
            return false
        }
    }

    private fun dismissProgress() {
        if (progressDialog != null) {
            progressDialog!!.dismiss()
        }
    }

    private fun extractExamZip(): Boolean {
        val sourceFile = File(libDirPath() + EXAM_LIB_ZIP)
        try {
            // An IOException from unzipping or reloading turns into false, which DownloadLibTask
            // maps to resultCode 2.
            ZipExtractor.unzip(sourceFile, ResourceManager.dataDir)

            // update library info
            LibraryManager.getInstance().reload()
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
        return true
    }

    private fun updateProgress(progress: Int) {
        if (progressDialog != null) {
            // The bar starts indeterminate in showProgress and switches to a 0 to 100 range on the
            // first parsed value.
            progressDialog!!.isIndeterminate = false
            progressDialog!!.max = 100
            progressDialog!!.progress = progress
        }
    }

    private fun showProgress() {
        progressDialog = ProgressDialog(this)
        progressDialog!!.setIcon(R.drawable.logo)
        progressDialog!!.setTitle(getResources().getString(R.string.hint))
        progressDialog!!.setMessage(getResources().getString(R.string.download_in_progress))
        progressDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        // Back and taps outside do not close the dialog, so the Cancel button is the only way to
        // stop a download from here.
        progressDialog!!.setCancelable(false)
        progressDialog!!.setIndeterminate(true)
        progressDialog!!.setButton(
            getResources().getString(R.string.cancel),
            { dialog: DialogInterface, _: Int ->

                dialog.dismiss()
                // Cancels the running task, which leads to markCancelled setting resultCode to 1
                // and running to false.
                if (downloadTask != null) {
                    downloadTask!!.cancel(true)
                }
            }
        )
        progressDialog!!.show()
    }

    private fun showKstConfirm(url: String) {
        val fileName = FileUtils.getFileNameFromPath(url, File.separatorChar)
        val refreshDataPath = ResourceManager.getInstance().refreshDataPath()
        val downloadPath = refreshDataPath + fileName

        var hint = getResources().getString(R.string.confirm_lib_download_title)
        // Unlike the .zip case, the existing library is looked up by the full download path rather
        // than by name.
        val lib = LibraryManager.getInstance().getLibrary(downloadPath)
        if (lib != null) {
            hint = String.format(
                Locale.CHINA,
                getResources().getString(R.string.confirm_lib_overwriten),
                lib.name
            )
        }

        var builder = AlertDialog.Builder(this)
        builder = builder.setTitle(R.string.hint)
            .setMessage(hint)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setPositiveButton(
                R.string.ok
            ) { _: DialogInterface?, _: Int ->
                startDownload(
                    url
                )

                confirmDialog = null
            }
            .setNegativeButton(
                R.string.cancel
            ) { _: DialogInterface?, _: Int -> confirmDialog = null }
            // back or a tap outside closes it too
            .setOnDismissListener { confirmDialog = null }

        confirmDialog = builder.show()
    }

    override fun initViews(savedInstanceState: Bundle?) {
        toolbar = findViewById<Toolbar?>(R.id.toolbar)
        mWebView = findViewById<WebView>(R.id.webview)

        setSupportActionBar(toolbar)
        if (getSupportActionBar() != null) {
            getSupportActionBar()!!.setDisplayHomeAsUpEnabled(true)
        }
        setTitle(getString(R.string.online_lib))

        // Pages are always fetched from the network instead of the WebView cache.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE)
        mWebView.getSettings().setJavaScriptEnabled(true)
        mWebView.getSettings().setSupportZoom(true)
        mWebView.getSettings().setBuiltInZoomControls(true) //设置内置的缩放控件。若为false，则该WebView不可缩放
        mWebView.setWebViewClient(object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                Log.d(TAG, "shouldOverrideUrlLoading url=$url")
                // It always returns true; links that handleUrl declines are loaded into this same
                // WebView by hand.
                if (!handleUrl(url)) {
                    view.loadUrl(url)
                }
                return true
            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                var handled = true
                Log.d(TAG, "url=$request")

                // Below SDK 21, handled stays true, so the navigation is blocked without loading
                // anything.
                if (Build.VERSION.SDK_INT >= 21) {
                    val link = request.getUrl().toString()
                    handled = shouldOverrideUrlLoading(view, link)
                }

                return handled
            }
        })
        val intent = getIntent()
        // Without a "url" extra, the fixed default address is loaded.
        url = intent?.getStringExtra("url") ?: "http://library.example"

        mWebView.loadUrl(url!!)
    }

    override fun getLayoutId(): Int {
        return R.layout.webbrowser
    }

    override fun onBackPressed() {
        // Back walks the WebView history first and closes the activity only when no earlier page
        // remains.
        if (mWebView.canGoBack()) {
            mWebView.goBack()
        } else {
            finish()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Routes the Back key through onBackPressed so the key follows the same history rule.
            onBackPressed()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow closes the activity at once, whatever the page history.
        if (item.getItemId() == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private const val TAG: String = "WebViewActivity"

        private const val EXAM_LIB_ZIP = "exam.zip"
    }
}
