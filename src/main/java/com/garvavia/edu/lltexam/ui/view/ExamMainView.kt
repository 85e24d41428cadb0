/*
 * Shows the exam home screen: a grid of six entries, the app version label and an options menu,
 * all inflated into this LinearLayout during construction. The first four grid positions set
 * ExamEngine's mode to the same number and then ask the hosting ExamClientActivity to start the
 * exam. The last two positions open settings and the life service screen. Tapping the version
 * label and choosing menu id 3 both run the same update check. The context must be an
 * ExamClientActivity, since initView, startExam and exitActivity all cast it to that type.
 */
package com.garvavia.edu.lltexam.ui.view

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.SimpleAdapter
import binding.ExamMainBinding
import com.garvavia.edu.lltexam.LifeServiceActivity
import com.garvavia.edu.lltexam.R
import com.garvavia.edu.lltexam.app.ExamApplication
import com.garvavia.edu.lltexam.ui.activity.AboutAppActivity
import com.garvavia.edu.lltexam.ui.activity.ExamClientActivity
import com.garvavia.edu.lltexam.ui.activity.PreferenceActivity
import com.garvavia.edu.lltexam.utils.DisplayUtils
import com.garvavia.edu.lltexam.utils.Logger
import app.data.ExamEngine
import app.data.ResourceManager
import app.data.UpdateChecker

class ExamMainView : LinearLayout, AdapterView.OnItemClickListener {
    /**
     * Inflated on first access, which happens in initView, and attached to this view because
     * attachToRoot is true.
     */
    private val binding: ExamMainBinding by lazy {
        ExamMainBinding.inflate(
            LayoutInflater.from(context), this, true
        )
    }
    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initView()
    }

    /**
     * The order in which entries are added here fixes their grid positions, and onItemClick
     * switches on those positions, so reordering or inserting an entry means updating that switch
     * too. Each map uses the two keys that the SimpleAdapter below binds to image and text views.
     */
    private fun initView() {
        Logger.logError(TAG, "init")
        val data: MutableList<Map<String, Any?>> = ArrayList()
        run {
            val item: MutableMap<String, Any?> = HashMap(2)
            item["ItemImage"] = R.drawable.order
            item["ItemText"] = ExamApplication.getInstance().getString(R.string.ordered_excise)
            data.add(item)
        }
        run {
            val item: MutableMap<String, Any?> = HashMap(2)
            item["ItemImage"] = R.drawable.rand
            item["ItemText"] = ExamApplication.getInstance().getString(R.string.random_excise)
            data.add(item)
        }
        run {
            val item: MutableMap<String, Any?> = HashMap(2)
            item["ItemImage"] = R.drawable.incorrect
            item["ItemText"] = ExamApplication.getInstance().getString(R.string.wrong_excise)
            data.add(item)
        }
        run {
            val item: MutableMap<String, Any?> = HashMap(2)
            item["ItemImage"] = R.drawable.test
            item["ItemText"] = ExamApplication.getInstance().getString(R.string.simulated_excise)
            data.add(item)
        }
        run {
            val item: MutableMap<String, Any?> = HashMap(2)
            item["ItemImage"] = R.drawable.settings
            item["ItemText"] = ExamApplication.getInstance().getString(R.string.settings)
            data.add(item)
        }
        run {
            val item: MutableMap<String, Any?> = HashMap(2)
            item["ItemImage"] = R.drawable.update
            item["ItemText"] = ExamApplication.getInstance().getString(R.string.life_service)
            data.add(item)
        }
        // The version name goes into UpdateChecker.appVersion, shared state that the label then
        // reads, so it is set before any update check started from this view.
        UpdateChecker.appVersion = DisplayUtils.getVersionName(
            context
        )
        binding.tvVersion.text = UpdateChecker.appVersion
        binding.tvVersion.setOnClickListener { view: View? -> onButtonClick(view) }
        // Keys and view ids are paired by index: "ItemImage" fills R.id.ItemImage with the
        // drawable id and "ItemText" fills R.id.ItemText with the string.
        val simple = SimpleAdapter(
            context,
            data,
            R.layout.main_item,
            arrayOf(
                "ItemImage",
                "ItemText"
            ),
            intArrayOf(
                R.id.ItemImage,
                R.id.ItemText
            )
        )
        binding.gridView.adapter = simple
        // This view handles grid taps itself; right after, the activity title is set from the
        // current subject name.
        binding.gridView.onItemClickListener = this
        (context as ExamClientActivity).title = ResourceManager.getInstance().subjectName
    }

    private fun onButtonClick(view: View?) {
        showUpdate()
    }

    private fun openAbout() {
        val intent = Intent(context, AboutAppActivity::class.java)
        context.startActivity(intent)
    }

    private fun exitActivity() {
        (context as ExamClientActivity).finish()
    }

    private fun openLifeService() {
        val intent = Intent(context, LifeServiceActivity::class.java)
        context.startActivity(intent)
    }

    private fun openSettings() {
        val intent = Intent(context, PreferenceActivity::class.java)
        context.startActivity(intent)
    }

    /**
     * Creates a fresh UpdateChecker on every call, whether it comes from the version label or from
     * menu item 3.
     */
    private fun showUpdate() {
        val updateChecker = UpdateChecker(context)
        updateChecker.checkUpdate(true)
    }

    private fun startExam() {
        val activity = context as ExamClientActivity
        activity.startExam()
    }

    /**
     * Ids 2 to 5 here must stay in step with onMenuItemSelected and with the id 3 check in
     * prepareMenu.
     */
    fun addMenuItems(menu: Menu) {
        menu.add(Menu.NONE, 2, Menu.NONE, R.string.settings)
        menu.add(Menu.NONE, 3, Menu.NONE, R.string.update)
        menu.add(Menu.NONE, 4, Menu.NONE, R.string.about)
        menu.add(Menu.NONE, 5, Menu.NONE, R.string.exit)
    }

    /**
     * Ids outside 2 to 5, such as ones added by other screens, are ignored.
     */
    fun onMenuItemSelected(item: MenuItem) {
        when (item.itemId) {
            2 -> openSettings()
            3 -> showUpdate()
            4 -> openAbout()
            5 -> exitActivity()
        }
    }

    fun prepareMenu(menu: Menu): Boolean {
        // The exam page's items 6, 8 and 9 are removed every time so they never show while this
        // view is active; removeItem on an absent id does nothing.
        menu.removeItem(6)
        menu.removeItem(8)
        menu.removeItem(9)
        // Id 3 acts as the marker that this view's items are already present, so repeated calls do
        // not add duplicates.
        var item = menu.findItem(3)
        if (item == null) {
            addMenuItems(menu)
        }
        return true
    }

    /**
     * Positions follow the order of entries built in initView; for example, tapping the third cell
     * (position 2) sets mode 2 and then starts the exam. For positions 0 to 3 the mode is always
     * set before startExam is called.
     */
    override fun onItemClick(arg0: AdapterView<*>?, arg1: View, position: Int, arg3: Long) {
        Log.i(TAG, "onItemClick")
        when (position) {
            0 -> {
                ExamEngine.getInstance().setMode(0)
                startExam()
            }
            1 -> {
                ExamEngine.getInstance().setMode(1)
                startExam()
            }
            2 -> {
                ExamEngine.getInstance().setMode(2)
                startExam()
            }
            3 -> {
                ExamEngine.getInstance().setMode(3)
                startExam()
            }
            4 -> openSettings()
            5 -> openLifeService()
        }
    }

    companion object {
        private val TAG = ExamMainView::class.java.simpleName
    }
}
