/*
 * Builds a read-only about screen: it wires a collapsing toolbar with an up arrow, fills text
 * views with the installed package's version name and with subject, unit and question-count
 * figures read from the ResourceManager singleton, and binds three text rows to browser intents.
 * All setup runs from the initViews(Bundle?) override, which forwards to the private no-argument
 * initViews. The findViewById lookups there need the layout named by getLayoutId to be in place
 * first. Pressing the toolbar's up arrow finishes the activity.
 */
package com.garvavia.edu.lltexam.ui.activity

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.garvavia.edu.lltexam.R
import com.garvavia.edu.lltexam.base.BaseActivity
import com.garvavia.edu.lltexam.engine.ExamType
import app.data.ResourceManager

/**
 * 关于应用界面
 * 显示应用版本、库信息和相关链接
 */
class AboutAppActivity : BaseActivity() {

    private var toolbar: Toolbar? = null
    private var collapsingToolbar: CollapsingToolbarLayout? = null

    // UI组件
    private var versionText: TextView? = null
    private var libNameText: TextView? = null
    private var libAuthorText: TextView? = null
    private var libSizeText: TextView? = null

    /**
     * Looks each view up once and caches it in the fields above; the null checks below skip a view
     * that is missing from the layout instead of crashing.
     */
    private fun initViews() {
        // 初始化Toolbar和CollapsingToolbarLayout
        toolbar = findViewById<Toolbar?>(R.id.toolbar)
        collapsingToolbar = findViewById<CollapsingToolbarLayout?>(R.id.collapsing_toolbar)

        // 初始化其他视图
        versionText = findViewById<TextView?>(R.id.tv_version)
        libNameText = findViewById<TextView?>(R.id.tv_lib_name_value)
        libAuthorText = findViewById<TextView?>(R.id.tv_lib_author_value)
        libSizeText = findViewById<TextView?>(R.id.tv_lib_size_value)

        // Must run before supportActionBar is read, because the toolbar becomes the action bar
        // only here; the up arrow enabled next is handled in onOptionsItemSelected.
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        // 设置CollapsingToolbarLayout标题
        if (collapsingToolbar != null) {
            collapsingToolbar!!.setTitle(getString(R.string.about))
        }

        // 设置版本信息
        if (versionText != null) {
            versionText!!.setText(getAppVersion())
        }

        // 设置题库信息
        if (libNameText != null) {
            libNameText!!.setText(ResourceManager.getInstance().subjectName)
        }

        if (libAuthorText != null) {
            libAuthorText!!.setText(ResourceManager.getInstance().getUnitName())
        }

        // Fills the format with four numbers: the total count, then the counts for
        // ExamType.CHOICE, FILL_BLANKS and QA, for example 120, 80, 30 and 10. With no bank
        // loaded, the size view keeps whatever text the layout gives it.
        ResourceManager.getInstance().bank?.let { bank ->
            libSizeText?.text = getString(
                R.string.fmt_exam_lib_size,
                bank.count,
                bank.countByExamType(ExamType.CHOICE),
                bank.countByExamType(ExamType.FILL_BLANKS),
                bank.countByExamType(ExamType.QA)
            )
        }

        // 设置点击监听器
        findViewById<View?>(R.id.tv_terms_of_service).setOnClickListener { v: View? ->
            this.openTermsPage()
        }

        findViewById<View?>(R.id.tv_privacy_policies).setOnClickListener { v: View? ->
            this.openPrivacyPage()
        }

        findViewById<View?>(R.id.tv_garvavia_site).setOnClickListener { v: View? ->
            this.openSiteUrl()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.about_app
    }

    /**
     * 获取应用版本信息
     * @return 版本信息字符串
     */
    private fun getAppVersion(): String? {
        // Returns versionName from the installed package info, which may itself be null. If the
        // lookup throws NameNotFoundException, the trace is printed and the about_version string
        // resource is shown instead.
        try {
            // 获取应用版本信息
            val packageInfo = packageManager.getPackageInfo(getPackageName(), 0)
            return packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            return getString(R.string.about_version)
        }
    }

    /**
     * 打开应用主页
     */
    private fun openSiteUrl() {
        val url = "http://www.exam-site.example"
        // Hands the address to whichever app handles ACTION_VIEW for it, normally a browser; the
        // two methods below do the same for the privacy and terms pages.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }

    /**
     * 打开隐私政策页面
     */
    private fun openPrivacyPage() {
        val url = "http://help.exam-site.example/privacypolicies.html"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }

    /**
     * 打开服务条款页面
     */
    private fun openTermsPage() {
        val url = "http://help.exam-site.example/termsofservice.html"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }

    /**
     * BaseActivity hook for view setup; the saved state is ignored and all work is delegated to
     * the private initViews.
     */
    override fun initViews(savedInstanceState: Bundle?) {
        initViews()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow enabled in initViews arrives as android.R.id.home. It closes this screen
        // and reports the item as handled, while any other item goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object
}
