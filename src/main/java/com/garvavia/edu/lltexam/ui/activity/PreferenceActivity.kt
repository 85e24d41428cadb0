/*
 * Shows the app's settings screen and wires each setting to an action: choosing the active exam
 * library, font scale, importing a spreadsheet library, deleting libraries, text-to-speech and
 * exam-type settings, sharing, feedback and update checks. The activity only hosts
 * SettingsFragment, which does the work through the singletons ExamSettings2, LibraryManager and
 * ResourceManager. An import starts in the fragment, which stores a FileSelector in the activity's
 * companion object; the activity's onActivityResult hands the picker result back to it, and the
 * callback validates the file, copies it into the data directory in the background, then rebuilds
 * the library list. Opening the activity with ACTION_VIEW runs the same import on the intent's
 * data URI.
 */
package com.garvavia.edu.lltexam.ui.activity

import ando.file.core.FileGlobal
import ando.file.core.FileOperator
import ando.file.core.FileUtils
import ando.file.selector.FileSelectCallBack
import ando.file.selector.FileSelectResult
import ando.file.selector.FileSelector

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import com.garvavia.edu.lltexam.R
import com.garvavia.edu.lltexam.app.ExamApplication
import com.garvavia.edu.lltexam.base.BaseActivity
import com.garvavia.edu.lltexam.utils.AlertDialogUtils
import com.garvavia.edu.lltexam.utils.DialogHelper
import com.garvavia.edu.lltexam.utils.DisplayUtils
import com.garvavia.edu.lltexam.utils.Logger

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.Vector

import app.data.ExamEngine
import app.data.ExamSettings2
import app.data.ExamSettingsStore
import app.data.LibraryManager
import app.data.ResourceManager
import app.data.UpdateChecker
import app.dictation.ui.ExamSettingsDialog
import app.dictation.ui.FeedbackDialogFragment
import app.exam.XssLoader
import executor.AppExecutors

/**
 * Hosts SettingsFragment with a toolbar whose up arrow closes the screen, and routes picker
 * results to the shared file selector.
 */
class PreferenceActivity : BaseActivity() {
    private var toolbar: Toolbar? = null
    /**
     * Assigned only when the activity starts without saved state; onResume refreshes the library
     * list through this reference.
     */
    private var settingsFragment: SettingsFragment? = null
    override fun getLayoutId(): Int {
        return R.layout.preference_activity
    }

    /**
     * On a fresh start, adds the fragment and loads the stored settings. commit() only schedules
     * the transaction, so the load on the following line runs before the fragment builds its
     * preferences and reads those settings.
     */
    override fun initViews(savedInstanceState: Bundle?) {
        Logger.logVerbose(TAG, "afterCreate")
        toolbar = findViewById(R.id.toolbar)
        if (savedInstanceState == null) {
            val fragmentManager = supportFragmentManager
            settingsFragment = SettingsFragment()
            fragmentManager.beginTransaction()
                .add(R.id.settings_container, (settingsFragment)!!, SettingsFragment::class.java.name)
                .commit()
            ExamSettings2.getInstance().load()
        }

        setSupportActionBar(toolbar)

        val ab = supportActionBar
        ab?.setDisplayHomeAsUpEnabled(true)

        setTitle(R.string.settings)

        // The file library is set up with the application context here, before any import can pick
        // or read a file.
        FileOperator.init(ExamApplication.getInstance(), false)

        // The layout may not contain this view, so the lookup is nullable and the click handler is
        // attached only when it exists.
        val faqTextView = findViewById<View?>(R.id.tv_faq)
        if (faqTextView != null) {
            faqTextView.setOnClickListener { view -> PreferenceActivity.openFaqPage(this@PreferenceActivity, view) }
        }
    }

    /**
     * Hands the picker result to the selector that importLocalLib stored; when no import has
     * started, the selector is null and the result is dropped.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.logVerbose(TAG, "onActivityResult requestCode=$requestCode")
        fileSelector?.obtainResult(requestCode, resultCode, data)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow closes the settings screen instead of navigating to a parent
            // activity.
            android.R.id.home -> {
                finish()
                return true
            }

            else -> {}
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Rebuilds the library list from LibraryManager each time the screen comes back to the front,
     * so libraries added or removed while another screen was showing appear here.
     */
    override fun onResume() {
        super.onResume()
        settingsFragment?.refreshExamLibs()
    }

    /**
     * Builds the preference tree from R.xml.preferences and does the work behind each entry. The
     * click listeners return false, which leaves the preference's default click handling in place.
     */
    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            addPreferencesFromResource(R.xml.preferences)

            Logger.logVerbose(TAG, "onCreatePreferences")
            // The library list and font scale are filled in code because their entries come from
            // runtime data, not from the XML.
            refreshExamLibs()
            initFontScale()

            var pref: Preference? = findPreference("share")
            if (pref != null) {
                pref.setOnPreferenceClickListener { preference ->
                    shareApp()
                    false
                }
            }


            pref = findPreference("feedback")
            if (pref != null) {
                pref.setOnPreferenceClickListener { preference ->
                    showHelpDialog()
                    false
                }
            }

            pref = findPreference("about")
            if (pref != null) {
                pref.setOnPreferenceClickListener { preference ->
                    openAbout()
                    false
                }
            }

            pref = findPreference("online")
            if (pref != null) {
                pref.setOnPreferenceClickListener { preference ->
                    openWebView()
                    false
                }
            }

            // The summary shows the current text. The listener returns true, so the new URL is
            // saved, and then it offers to open the URL right away.
            val samplePref = findPreference<EditTextPreference>("custom_online")
            if (samplePref != null) {
                samplePref.setSummary(samplePref.getText())
                samplePref.setOnPreferenceChangeListener { preference, newValue ->
                    samplePref.setSummary(newValue.toString())
                    saveCustomOnlineUrl(newValue.toString())
                    true
                }
            }

            pref = findPreference("local")
            if (pref != null) {
                pref.setSummary(getString(R.string.import_lib_summary))
                pref.setOnPreferenceClickListener { preference ->
                    importLocalLib()
                    false
                }
            }

            pref = findPreference("check_update")
            if (pref != null) {
                pref.setOnPreferenceClickListener { preference ->
                    checkUpdate()
                    false
                }
            }

            pref = findPreference("tts_settings")
            if (pref != null) {
                pref.setOnPreferenceClickListener { preference ->
                    val intent = Intent("com.android.settings.TTS_SETTINGS")
                    startActivity(intent)
                    false
                }
                pref.setSummary(ExamApplication.getInstance().getEngineLabel())
            }

            pref = findPreference("exam_type_settings_v2")
            if (pref != null) {
                pref.setOnPreferenceClickListener { preference ->
                    showExamTypeSettingsDialog()
                    false
                }
                // The summary is read from ExamSettingsStore when the screen opens. It is
                // refreshed again after the dialog is confirmed and after the library changes.
                pref.setSummary(ExamSettingsStore.getSummary())
            }

            pref = findPreference("RemoveExam")
            if (pref != null) {
                pref.setSummary(getString(R.string.remove_lib_hints))
                pref.setOnPreferenceClickListener { preference ->
                    removeExam()
                    false
                }
            }


            // If the host activity was launched to view a file, that file goes through the normal
            // import path. Posting to the main thread runs it after preference setup has finished.
            val intent = requireActivity().intent
            if (intent != null) {
                if (Intent.ACTION_VIEW == intent.action) {
                    AppExecutors.getInstance().runOnMainThread { loadExamFile(intent.data) }
                }
            }
        }

        /**
         * Fills the "UsedExam" list with one entry per library: the name is the label and the path
         * is the value. If no exam path is stored, the first library becomes the current one.
         * Example: three libraries and a stored path that matches the second one, ignoring case,
         * give defIndex 1 and that library's name as the summary. If the stored path matches none
         * of them, index 0 is selected and the summary stays empty.
         */
        fun refreshExamLibs() {
            Logger.logVerbose(TAG, "intLib begin")
            // Returns quietly if the XML has no such preference.
            val listPref = findPreference<ListPreference?>("UsedExam") ?: return

            val libCount = LibraryManager.getInstance().libraryCount
            if (libCount > 0) {
                var defName: String? = ""
                val entries = arrayOfNulls<CharSequence?>(libCount)
                val entryValues = arrayOfNulls<CharSequence?>(libCount)
                var defExam = ExamSettings2.getInstance().examPath
                Logger.logVerbose(TAG, "initLib defExam=$defExam")

                var defIndex = 0
                if (defExam == null || defExam.isEmpty()) {
                    val library = LibraryManager.getInstance().getLibraryAt(0)
                    defExam = library.path
                    defName = library.name

                    // Switching and re-initialising ResourceManager here makes the fallback
                    // library the active one, not just the one shown in the list.
                    ExamSettings2.getInstance().switchExam(defExam)

                    ResourceManager.getInstance().init()
                }

                for (i in 0..<libCount) {
                    val library = LibraryManager.getInstance().getLibraryAt(i)
                    entries[i] = library.name
                    entryValues[i] = library.path

                    if (library.path.equals(defExam, ignoreCase = true)) {
                        defName = library.name
                        defIndex = i
                    }
                }

                Logger.logVerbose(TAG, "initLib defName=$defName,defExam=$defExam")
                // Runs for every refresh, even when the fallback branch has already switched, so
                // ExamSettings2 always ends up on defExam.
                ExamSettings2.getInstance().switchExam(defExam)
                listPref.setEntries(entries)
                listPref.setEntryValues(entryValues)
                listPref.setDefaultValue(defExam)
                listPref.setSummary(defName)
                listPref.setPositiveButtonText(R.string.online_lib)
                // Selecting by index also stores the value, so the list's saved value follows the
                // current library.
                listPref.setValueIndex(defIndex)
            } else {
                // With no libraries, a single placeholder entry with the value "no_lib_found" is
                // shown so the list is never empty.
                Logger.logVerbose(TAG, "initLib lib count is 0")
                val entries = arrayOf<CharSequence>(ExamApplication.getInstance().getString(R.string.no_lib_found))
                val entryValues = arrayOf<CharSequence>("no_lib_found")
                listPref.setEntries(entries)
                listPref.setEntryValues(entryValues)
                listPref.setDefaultValue(entries[0])
                listPref.setSummary(entries[0])
                listPref.setPositiveButtonText(R.string.online_lib)
                listPref.setValueIndex(0)
            }
            // Returns false, so the framework does not store newValue itself. The listener writes
            // the value and summary only when the path names a known library, but still switches
            // the exam and re-initialises resources with the raw value.
            listPref.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { preference, newValue ->
                    if (newValue != null && preference is ListPreference) {
                        val value = newValue.toString()
                        val library = LibraryManager.getInstance().getLibrary(value)
                        if (library != null) {
                            listPref.summary = library.name
                            listPref.value = library.path
                        }
                        ExamSettings2.getInstance().switchExam(newValue.toString())
                        ResourceManager.getInstance().init()
                        // Auto-update exam type summary when library changes
                        val examTypePref = findPreference<Preference>("exam_type_settings_v2")
                        if (examTypePref != null) {
                            examTypePref.setSummary(ExamSettingsStore.getSummary())
                        }
                    }
                    false
                }

            Logger.logVerbose(TAG, "initLib end")
            // Refresh exam type summary whenever libs are refreshed
            val examTypePref = findPreference<Preference>("exam_type_settings_v2")
            if (examTypePref != null) {
                examTypePref.setSummary(ExamSettingsStore.getSummary())
            }
        }

        /**
         * 显示考试类型设置对话框，确认后刷新摘要。
         */
        private fun showExamTypeSettingsDialog() {
            ExamSettingsDialog.newInstance()
                .setConfirmCallback {
                    val titlePref = findPreference<Preference>("exam_type_settings_v2")
                    titlePref?.setSummary(ExamSettingsStore.getSummary())
                }
                .show(childFragmentManager, "ExamTypeSettingsDialog")
        }

        /**
         * The stored font scale is an index into R.array.font_scale, and any out-of-range value
         * falls back to index 1. Example: with three labels, a stored 5 gives select 1. The entry
         * values are the index strings "0", "1", "2", so the new value can be parsed back into an
         * array index.
         */
        private fun initFontScale() {

            val fontScalePref = findPreference<ListPreference?>("FontScale") ?: return

            val fontScales = resources.getStringArray(R.array.font_scale)
            var select = ExamSettings2.getInstance().getFontScale().toInt()
            if (select < 0 || select >= fontScales.size) {
                select = 1
            }

            fontScalePref.setEntries(fontScales)

            val entryValues =
                Array<String?>(fontScales.size) { index ->
                    String.format(
                        Locale.CHINA,
                        "%d",
                        index
                    )
                }

            fontScalePref.setEntryValues(entryValues)
            fontScalePref.setDefaultValue(select.toString())

            fontScalePref.setValue(select.toString())
            fontScalePref.setSummary(fontScales[select])
            fontScalePref.setPositiveButtonText(R.string.font_scale)

            fontScalePref.setValueIndex(select)

            // newValue is one of the index strings built above, so toInt() gives a valid position
            // for the label. Returning false leaves the saving to setValue and ExamSettings2.
            fontScalePref.setOnPreferenceChangeListener(Preference.OnPreferenceChangeListener { preference, newValue ->
                if (newValue != null && preference is ListPreference) {
                    fontScalePref.setSummary(fontScales[newValue.toString().toInt()])
                    fontScalePref.setValue(newValue.toString())
                    ExamSettings2.getInstance().setFontScale(newValue.toString())
                }
                false
            })


        }

        /**
         * Uses DisplayUtils to share fixed text with a download link, and only while the fragment
         * is attached to an activity.
         */
        private fun shareApp() {
            if (activity != null) {
                DisplayUtils.shareImage(
                    "考试通分享",
                    "我正在使用考试通软件，非常好用，推荐你也用一下：\n下载地址: http://wap.exam-app.example/",
                    activity
                )
            }
        }

        /**
         * Opens a file picker for exactly one .xlsx spreadsheet with request code 1. The selector
         * is stored in the activity's companion object because the result arrives in
         * PreferenceActivity.onActivityResult, which passes it back through obtainResult.
         */
        private fun importLocalLib() {
            Logger.logVerbose(TAG, "onImportLib")

            val activity: FragmentActivity? = activity
            if (activity == null) {
                return
            }

            PreferenceActivity.Companion.setFileSelector(
                FileSelector.with(activity).setRequestCode(1).setTypeMismatchTip("文件类型不对！")
                    .setMinCount(1, "只能选1个!").setMaxCount(1, "只能选1个!").setOverLimitStrategy(FileGlobal.OVER_LIMIT_EXCEPT_ALL
                    )
                    .setMimeTypes("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                    .callback(object : FileSelectCallBack {
                        // Only the first result is imported. An empty or null list is just logged.
                        override fun onSuccess(list: List<FileSelectResult?>?) {
                            if (list == null || list.isEmpty()) {
                                Logger.logError(TAG, "没有选择文件")
                                return
                            }

                            onFileSelected(list[0]!!)
                        }

                        override fun onError(throwable: Throwable?) {
                            Logger.logError(TAG, "onError " + throwable!!.message)
                        }
                    }).choose()
            )
        }

        /**
         * A result without a URI gets an alert. Otherwise it goes on to validation and install.
         */
        private fun onFileSelected(path: FileSelectResult) {
            Logger.logVerbose(TAG, "onFileSelected path=$path")
            val uri = path.uri
            if (uri == null) {
                val context: Context? = context
                if (context != null) {
                    AlertDialogUtils.showAlertRes(
                        context,
                        R.string.hint,
                        R.string.error_uri_is_empty
                    )
                }
                return
            }
            loadExamFile(uri)
        }

        /**
         * Checks in this order before installing: the bytes must be readable, XssLoader must parse
         * a summary from them, the target path must stay inside the data directory, and an
         * existing file with the same name needs the user to confirm an overwrite. Each failure
         * shows an alert and stops the import.
         */
        private fun loadExamFile(uri: Uri?) {
            Logger.logVerbose(TAG, "loadXlsx uri =$uri")

            val buffer: ByteArray?
            try {
                buffer = FileUtils.readFileBytes(uri!!)
            } catch (e: Exception) {
                Logger.logError(TAG, e.message)
                context?.let {
                    AlertDialogUtils.showAlertRes(
                        it,
                        R.string.hint,
                        R.string.error_cannt_access_file
                    )
                }
                return
            }
            if (buffer == null) {
                context?.let {
                    AlertDialogUtils.showAlertRes(
                        it,
                        R.string.hint,
                        R.string.error_cannt_access_file
                    )
                }
                return
            }

            // A null summary means the spreadsheet is not in the expected exam format; XssLoader's
            // error log is shown in the alert.
            if (XssLoader.openSummary(ByteArrayInputStream(buffer)) == null) {
                context?.let {
                    AlertDialogUtils.showAlert(
                        it,
                        it.getString(R.string.hint),
                        it.getString(R.string.fmt_error_exam_format, XssLoader.getErrorLog())
                    )
                }
                return
            }

            val fileName = FileUtils.getFileNameFromUri(uri)
            val dataPath = ResourceManager.getInstance().refreshDataPath()
            // The target is the file name from the URI appended straight to the data path string.
            // That is why the result is checked with isInsideDir before it is used.
            val outFile = File(dataPath + fileName)
            if (!isInsideDir(outFile, dataPath)) {
                context?.let {
                    AlertDialogUtils.showAlertRes(
                        it,
                        R.string.hint,
                        R.string.error_cannt_access_file
                    )
                }
                return
            }
            // When a library with this file name already exists, installLib runs only if the user
            // confirms the dialog. Otherwise nothing is written.
            if (outFile.exists()) {
                // 已经存在同名的文件，确定是否覆盖
                DialogHelper.createCustomDialog(
                    activity,
                    getString(R.string.fmt_overwrite_lib_confirm, fileName),
                    false,
                    false,
                    { dialog, which -> installLib(uri) },
                    null
                ).show()
                return
            }
            installLib(uri)
        }

        /**
         * Shows a blocking progress dialog, then, on a background thread, reads the URI again,
         * checks the target path, writes the file with the overwrite flag set, and makes it the
         * current exam path. After that it resets the engine mode, reloads the libraries and
         * resources, and refreshes the list on the main thread. Any exception dismisses the
         * progress dialog and shows its message without reloading.
         */
        private fun installLib(uri: Uri?) {
            Logger.logVerbose(TAG, "installExamLib $uri")

            val activity: FragmentActivity? = activity
            if (activity == null) {
                return
            }

            val progressDialog = DialogHelper.createProgressDialog(
                activity,
                "正在导入...",
                false,
                false
            )
            progressDialog.show()

            AppExecutors.getInstance().runInBackground(Runnable {
                try {
                    val buffer = FileUtils.readFileBytes(uri!!)

                    val dataPath = ResourceManager.getInstance().refreshDataPath()
                    val fileName = FileUtils.getFileNameFromUri(uri)
                    // The containment check runs again here because this path is computed
                    // separately from the one checked in loadExamFile.
                    if (!isInsideDir(File(dataPath + fileName), dataPath)) {
                        throw IOException(activity.getString(R.string.error_cannt_access_file))
                    }

                    FileUtils.write2File(
                        ByteArrayInputStream(buffer), dataPath, fileName, true
                    )
                    val examPath = dataPath + fileName
                    ExamSettings2.getInstance().setExamPath(examPath)
                } catch (e: Exception) {
                    progressDialog.dismiss()
                    Logger.logError(TAG, e.message)
                    AppExecutors.getInstance().runOnMainThread {
                        DisplayUtils.showError(this@SettingsFragment.activity, e.message)
                    }
                    return@Runnable
                }

                // Reloading after the write lets LibraryManager see the new file; ResourceManager
                // is then set up for the new exam path.
                ExamEngine.getInstance().setMode(0)

                LibraryManager.getInstance().reload()
                ResourceManager.getInstance().init()

                AppExecutors.getInstance().runOnMainThread {
                    Logger.logVerbose(TAG, "installExamLib end")
                    refreshExamLibs()
                    progressDialog.dismiss()
                }
            })
        }

        /**
         * Compares canonical paths, so ".." parts and symbolic links are resolved first. The
         * separator is added so a sibling whose name starts with the same text does not match.
         * Example: for the directory /d/lib, the file /d/lib/a.xlsx passes, /d/lib/../a.xlsx
         * becomes /d/a.xlsx and fails, and /d/library.xlsx fails. Any IOException while resolving
         * gives false.
         */
        private fun isInsideDir(file: File, dir: String?): Boolean {
            return try {
                val basePath = File(dir ?: "").canonicalPath
                file.canonicalPath.startsWith(basePath + File.separator)
            } catch (e: IOException) {
                false
            }
        }

        /**
         * Runs after the new URL has been accepted and asks whether to open it now; the connect
         * button starts WebViewActivity with the URL in the "url" extra.
         */
        private fun saveCustomOnlineUrl(url: String) {
            val hint = getString(R.string.custom_online_hint, url)
            val alertDialog = DialogHelper.createDialogWithButtonRes(
                activity,
                hint,
                false, false, R.string.connect,
                { dialogInterface, i ->
                    val intent = Intent(context, WebViewActivity::class.java)
                    intent.putExtra("url", url)
                    startActivity(intent)
                },
                null
            )
            alertDialog.setTitle(R.string.hint)
            alertDialog.show()
        }

        private fun openWebView() {
            val intent = Intent(context, WebViewActivity::class.java)
            startActivity(intent)
        }

        private fun openAbout() {
            val intent = Intent(context, AboutAppActivity::class.java)
            startActivity(intent)
        }

        /**
         * Starts an update check through UpdateChecker with the flag set to true.
         */
        private fun checkUpdate() {
            val updateChecker = UpdateChecker(context)
            updateChecker.checkUpdate(true)
        }

        /**
         * Lists every library in a multi-choice dialog with the current library checked in
         * advance. An empty stored path counts as the first library. The dialog's toggles write
         * into choiceItems, which the delete button then reads, so the checked items are kept in
         * that array rather than in the dialog. With no libraries, the dialog opens with an empty
         * list.
         */
        private fun removeExam() {
            Logger.logVerbose(TAG, "removeExam")

            val libCount = LibraryManager.getInstance().libraryCount

            val entries = arrayOfNulls<CharSequence?>(libCount)
            val entryValues = arrayOfNulls<CharSequence?>(libCount)
            val choiceItems = BooleanArray(libCount)

            var defExam = ExamSettings2.getInstance().examPath
            if ((defExam == null || defExam.isEmpty()) && libCount > 0) {
                defExam = LibraryManager.getInstance().getLibraryAt(0).path
            }

            for (i in 0..<libCount) {
                val library = LibraryManager.getInstance().getLibraryAt(i)

                entries[i] = library.name
                entryValues[i] = library.path
                choiceItems[i] = library.path.equals(defExam, ignoreCase = true)
            }

            val activity: FragmentActivity? = activity
            if (activity == null) {
                return
            }

            val builder = AlertDialog.Builder(activity)
            builder.setTitle(R.string.remove_lib)

            builder.setMultiChoiceItems(entries, choiceItems
            ) { dialogInterface, i, b ->
                choiceItems[i] = b
            }

            // Collects the paths of the checked entries to delete and a list of their names, one
            // per line, for the confirmation message.
            builder.setPositiveButton("删除") { dialogInterface, i ->
                if (dialogInterface != null) {
                    dialogInterface.dismiss()
                }

                val libsToDel = Vector<String?>()
                val sb = StringBuilder()
                val items: Int = choiceItems.size
                for (ii in 0..<items) {
                    if (choiceItems[ii]) {
                        libsToDel.add(entryValues[ii].toString())
                        sb.append(entries[ii])
                        sb.append("\r\n")
                    }
                }

                deleteLib(sb.toString(), libsToDel)
            }
            builder.setNegativeButton("取消"
            ) { dialog, which -> dialog?.dismiss() }

            val dlg = builder.create()
            dlg.show()
        }

        /**
         * Does nothing when no library is checked. Otherwise it asks for confirmation again,
         * because deletion cannot be undone. The removal runs on a background thread behind a
         * progress dialog, and a success alert is shown on the main thread afterwards.
         */
        private fun deleteLib(title: String, libsToDel: Vector<String?>) {
            Logger.logVerbose(TAG, "deleteLib title=$title")
            if (libsToDel.isEmpty()) {
                return
            }

            val activity: FragmentActivity? = activity
            if (activity == null) {
                return
            }

            val builder = AlertDialog.Builder(activity)
            builder.setTitle("请确认删除题库")
            builder.setMessage("删除题库将无法恢复，只能重新下载或导入，确认删除以下题库吗？\r\n\r\n$title")
            builder.setPositiveButton(
                "确认删除",
                DialogInterface.OnClickListener { dialogInterface, i ->
                    val progressDialog = DialogHelper.createProgressDialog(
                        requireActivity(),
                        "正在删除中",
                        false,
                        false
                    )
                    progressDialog.show()
                    AppExecutors.getInstance().runInBackground(Runnable {
                        removeLibs(
                            libsToDel
                        )
                        AppExecutors.getInstance()
                            .runOnMainThread {
                                progressDialog.dismiss()
                                context?.let {
                                    AlertDialogUtils.showAlertRes(
                                        it,
                                        R.string.hint,
                                        R.string.error_delete_exam_success
                                    )
                                }
                            }
                    })
                })
            builder.setNegativeButton("取消", null)
            val dlg = builder.create()
            dlg.show()
        }

        /**
         * Runs on the background thread. After removing each path, if the stored exam path no
         * longer names a library, the first remaining library becomes current. If none remain, the
         * settings are left as they are. The list is then rebuilt on the main thread.
         */
        private fun removeLibs(libsToDel: Vector<String?>) {
            Logger.logVerbose(TAG, "removeLibs")
            var bIsDefDeleted = false
            for (lib in libsToDel) {
                LibraryManager.getInstance().removeLibrary(lib)
            }

            if (LibraryManager.getInstance()
                    .getLibrary(ExamSettings2.getInstance().examPath) == null
            ) {
                bIsDefDeleted = true
            }

            // The selected library was removed: fall back to the first remaining one
            if (bIsDefDeleted) {
                if (LibraryManager.getInstance().libraryCount > 0) {
                    val library = LibraryManager.getInstance().getLibraryAt(0)
                    if (library != null) {
                        ExamSettings2.getInstance().switchExam(library.path)
                        ResourceManager.getInstance().init()
                    }
                }
            }

            AppExecutors.getInstance().runOnMainThread { this.refreshExamLibs() }
        }

        /**
         * Shows the feedback dialog in the activity's fragment manager; without an attached
         * activity, the created fragment is simply dropped.
         */
        private fun showHelpDialog() {
            val updateFragment = FeedbackDialogFragment.create()

            if (activity == null) {
                return
            }

            updateFragment.show(
                requireActivity().getSupportFragmentManager(),
                FeedbackDialogFragment::class.java.name
            )
        }

        companion object {
            private const val TAG = "SettingsFragment"
        }
    }

    /**
     * fileSelector is static, so it is shared by the fragment that sets it and the activity that
     * receives the picker result. It lives past the activity instance and is replaced by each new
     * import.
     */
    companion object {
        private const val TAG = "PreferenceActivity"
        private var fileSelector: FileSelector? = null
        fun setFileSelector(fileSelector: FileSelector?) {
            PreferenceActivity.fileSelector = fileSelector
        }

        /**
         * Opens the FAQ page through DisplayUtils with the given activity.
         */
        private fun openFaqPage(activity: PreferenceActivity, view: View) {
            DisplayUtils.openUrl(activity, "http://wap.exam-app.example/kstfaq/")
        }
    }
}
