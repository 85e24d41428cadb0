/*
 * Keeps settings per library path in memory. The map is read once from a JSON string preference
 * when the object is first used, and every save rewrites the whole map to that same preference.
 * Reads go through the current unit's path.
 */
package app.data

import com.google.gson.Gson
import com.garvavia.edu.lltexam.utils.Logger
import reflect.BackupTypeToken

// 保存一些用户设置
object ExamSettingsStore {
    private var settingsMap = mutableMapOf<String, ExamSettings>()

    init {
        loadSettings()
    }

    private fun getSettings(libPath: String): ExamSettings? {
        return settingsMap[libPath]
    }

    private fun loadSettings() {
        val json = app.data.ExamSettings2.getInstance().getStringPref("exam_type_settings_v2", "")

        try {
            // A blank preference leaves the map empty.
            if (json.isBlank())
                return

            val listType = object : BackupTypeToken<MutableMap<String, ExamSettings>>() {}.type
            // Malformed JSON is caught below and leaves the empty map in place.
            settingsMap = Gson().fromJson(json, listType)

        } catch (ex: Exception) {
            ex.printStackTrace()
            Logger.logError("ExamTypeSettingsMgr", "exception $ex")
        }
    }

    fun getCurrentSettings(): ExamSettings {
        // Defaults are used when there is no current unit or nothing has been saved for it. When
        // saved settings are found, the stored object itself is returned, so changes to it alter
        // the map before any save.
        var settings = ExamSettings("", 0, 0, 0, 0, 0, 0)
        val unit = ResourceManager.getInstance().currentUnit
        if (unit != null) {
            val savedSettings = getSettings(unit.path)
            if (savedSettings != null)
                settings = savedSettings
            settings.examId = unit.path
        }

        return settings
    }

    fun getSummary(): String {
        val setting = getCurrentSettings()

        return "判断:${setting.choiceTF} 单选:${setting.choiceSingle} " +
                "多选:${setting.choiceMulti} " + "\n选择:${setting.choice} 填空:${setting.fill} 问答:${setting.qa}"
    }

    fun saveSettings(settings: ExamSettings) {
        // A null examId is stored under an empty-string key.
        settingsMap[settings.examId ?: ""] = settings

        val json = Gson().toJson(settingsMap)
        app.data.ExamSettings2.getInstance().putStringPref("exam_type_settings_v2", json)
    }
}
