/*
 * Keeps exam settings in a single instance backed by the default SharedPreferences: the current
 * exam path, that exam's answer record and option index, font scale, auto-speak, TTS rate and
 * version code. Per-exam state lives under keys built from the path, "W"+path for answers and
 * "OP"+path for the option index. load() must run first, because it sets the static dataDir that
 * copyRawFile and loadSoftList put in front of file names, then restores the used exam and its
 * per-exam keys. loadSoftList copies the bundled soft.xml resource into place when the file is
 * missing or the stored soft_ver differs from UpdateChecker.appVersion, then parses it into the
 * static apps list of SoftwareItem.
 */
package app.data;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.Xml;

import androidx.preference.PreferenceManager;

import com.garvavia.edu.lltexam.R;
import com.garvavia.edu.lltexam.app.ExamApplication;
import com.garvavia.edu.lltexam.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * the settings of exam
 */
public class ExamSettings2 {
    private static final String tag = "ExamSettings2";
    /**
     * Created eagerly when the class loads, so getInstance needs no lazy check.
     */
    private static final ExamSettings2 instance = new ExamSettings2();
    /**
     * Filled by parseSoftXml. It is null until loadSoftList parses, and once set it makes
     * loadSoftList return at once.
     */
    public static Vector apps;
    public static Vector extraItems;
    /**
     * Set only by load(); copyRawFile and loadSoftList join it directly with a file name, so they
     * depend on load() having run.
     */
    private static String dataDir;

    private String examPath = "";
    /**
     * One char per question: '0' when answered correctly, '1' otherwise, as written by setAnswer;
     * null when no record is stored for the exam.
     */
    private char[] answerChars;
    private int optionIndex = 0;

    /**
     * load() reads this from "FontScale", but setFontScale changes only the field and save() does
     * not write it.
     */
    private String fontScale = "1";

    private ExamSettings2() {
    }

    /**
     * Copies raw resource id to the path dataDir + str, creating parent directories and the file
     * if absent. An existing file is truncated by FileOutputStream and rewritten. Returns false
     * when the file can't be created or an I/O error occurs; a mkdirs failure is only logged.
     */
    private static boolean copyRawFile(int id, String str) {
        InputStream inputStream;
        FileOutputStream fileOutputStream;
        Logger.logInfo(tag, "copyFile id=" + id + ",str=" + str);
        inputStream = ExamApplication.getInstance().getResources().openRawResource(id);
        File file = new File(dataDir + str);
        try {
            if (!file.exists()) {
                File parent = file.getParentFile();
                if (parent != null && !parent.exists() && !parent.mkdirs()) Logger.logError(tag, "mkdirs failed");
                if (!file.createNewFile()) {
                    Logger.logError(tag, "createNewFile failed");
                    return false;
                }
            }

            fileOutputStream = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count = 0;
            // read returns -1 at end of stream, and the > 0 test also ends the loop on that value.
            while ((count = inputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, count);
            }
            inputStream.close();
            fileOutputStream.close();
            return true;
        } catch (FileNotFoundException e) {
            Logger.logError(tag, "copyFile " + e.getMessage());
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            Logger.logError(tag, "copyFile " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 解析软件信息
     */
    private static boolean parseSoftXml(InputStream inputStream) {
        // Walks the pull-parser events. A <software> start tag makes a new apps list, an <app>
        // start tag begins a new item, child tags fill its fields through nextText, and an </app>
        // end tag appends the item with a running index. For example, two <app> blocks get index
        // "0" and "1".
        XmlPullParser xmlPullParser;
        int eventType;
        SoftwareItem softwareItem = null;
        int i = 0;
        xmlPullParser = Xml.newPullParser();
        try {
            xmlPullParser.setInput(inputStream, "utf-8");
            for (eventType = xmlPullParser.getEventType();
                 eventType != XmlPullParser.END_DOCUMENT;
                 eventType = xmlPullParser.next()) {
                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        String nodeName = xmlPullParser.getName();
                        // Replaces apps with a new list, so any items collected earlier in the
                        // same parse are dropped, while the running index i is not reset.
                        if ("software".equals(nodeName)) {
                            apps = new Vector();
                        } else if ("app".equals(nodeName)) {
                            softwareItem = new SoftwareItem();
                        } else if ("name".equals(nodeName) && softwareItem != null) {
                            softwareItem.name = xmlPullParser.nextText();
                        } else if ("size".equals(nodeName) && softwareItem != null) {
                            softwareItem.size = xmlPullParser.nextText();
                        } else if ("desc".equals(nodeName) && softwareItem != null) {
                            softwareItem.desc = xmlPullParser.nextText();
                        } else if ("link".equals(nodeName) && softwareItem != null) {
                            softwareItem.link = xmlPullParser.nextText();
                        } else if ("icon".equals(nodeName) && softwareItem != null) {
                            softwareItem.icon = xmlPullParser.nextText();
                        } else if ("detail".equals(nodeName) && softwareItem != null) {
                            softwareItem.detail = xmlPullParser.nextText();
                        }
                        break;
                    }

                    case XmlPullParser.END_TAG: {
                        String nodeName = xmlPullParser.getName();
                        // When called from loadSoftList, apps is already a fresh list, so items
                        // are still collected even if the file has no <software> tag.
                        if ("app".equals(nodeName)) {
                            if (softwareItem != null) {
                                softwareItem.index = String.valueOf(i++);
                                apps.add(softwareItem);
                            }
                        }
                        break;
                    }
                }
            }
            // Reached at END_DOCUMENT. On a parse or I/O error the method returns false, and any
            // items already added stay in apps.
            return true;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public synchronized static ExamSettings2 getInstance() {
        return instance;
    }

    /**
     * The update argument is only passed on to the recursive call.
     */
    public static void loadSoftList(int update) {
        // apps being non-null means the list was already built, so the file is parsed at most once
        // while apps stays set.
        if (apps != null) return;

        boolean newSoft = false;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ExamApplication.getInstance());
        // The "0.0.0" default makes the first run count as a new version, which forces the copy,
        // unless UpdateChecker.appVersion is itself "0.0.0".
        String curSoftVer = settings.getString("soft_ver", "0.0.0");
        if (!curSoftVer.equals(UpdateChecker.appVersion)) {
            newSoft = true;
            SharedPreferences.Editor editor = settings.edit();
            // The new version is stored before the copy, which is what lets the recursive call
            // below take the parse branch.
            editor.putString("soft_ver", UpdateChecker.appVersion);
            editor.apply();
        }

        File file = new File(dataDir + "soft.xml");
        // After copying, the method calls itself; newSoft is false the second time since the
        // stored version now matches, and it parses the file then. If the copy fails, apps stays
        // unset.
        if (!file.exists() || newSoft) {
            if (copyRawFile(R.raw.soft, "soft.xml")) loadSoftList(update);
        } else {
            // apps is set before parsing, so a failed or partial parse leaves an empty or partial
            // list rather than null, and later calls return early.
            apps = new Vector();
            try {
                FileInputStream fis = new FileInputStream(file);
                if (!parseSoftXml(fis)) {
                    Logger.logError(tag, "error paring");
                }
                fis.close();
            } catch (FileNotFoundException e) {
                Logger.logError(tag, e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                Logger.logError(tag, e.getMessage());
            }
        }
    }

    public String getExamPath() {
        return examPath;
    }

    public String getFontScale() {
        return fontScale;
    }

    public long getLongPref(String name, long defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(ExamApplication.getInstance()).getLong(name, defaultValue);
    }

    int getOptionIndex() {
        return optionIndex;
    }

    public String getStringPref(String name, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(ExamApplication.getInstance()).getString(name, defaultValue);
    }

    public int getTtsRateLevel() {
        // Level 1 is returned when no rate has been stored.
        return PreferenceManager.getDefaultSharedPreferences(ExamApplication.getInstance()).getInt("ttsRateLevel", 1);
    }

    int getVersionCode() {
        // Returns 0 when no version code has been stored.
        return PreferenceManager.getDefaultSharedPreferences(ExamApplication.getInstance()).getInt("version_code", 0);
    }

    char[] getAnswers() {
        return answerChars;
    }

    /**
     * Selects a newly imported exam and resets its progress. It clears the in-memory answers and
     * option index and overwrites the stored "W"+path with "" and "OP"+path with 0, so any earlier
     * record for the same path is discarded. switchExam, by contrast, keeps stored records.
     */
    public void setExamPath(String path) {
        Logger.logInfo(tag, "importExamPath path=" + path);

        examPath = path;
        answerChars = null;
        optionIndex = 0;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ExamApplication.getInstance());
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("UsedExam", this.examPath);
        editor.putString("W" + examPath, "");
        editor.putInt("OP" + examPath, 0);
        editor.apply();
    }

    /**
     * Must run before loadSoftList or copyRawFile, since it sets dataDir. With no stored
     * "UsedExam", the exam path is "" and loadPrefs reads the "W" and "OP" keys.
     */
    public void load() {
        dataDir = ExamApplication.getInstance().getFilesDir().getPath();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ExamApplication.getInstance());
        this.examPath = settings.getString("UsedExam", "");
        this.fontScale = settings.getString("FontScale", "1");
        loadPrefs();
    }

    public boolean isAutoSpeak() {
        return PreferenceManager.getDefaultSharedPreferences(ExamApplication.getInstance()).getBoolean("autoSpeak", false);
    }

    /**
     * A missing or empty "W" string becomes null, which makes setAnswer allocate a fresh record on
     * its next call.
     */
    private void loadPrefs() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ExamApplication.getInstance());

        String userAnswers = settings.getString("W" + examPath, "");
        if ((null == userAnswers) || userAnswers.isEmpty()) {
            answerChars = null;
        } else {
            answerChars = userAnswers.toCharArray();
        }
        optionIndex = settings.getInt("OP" + examPath, 0);
    }

    public void save() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ExamApplication.getInstance());
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("UsedExam", this.examPath);
        // Answers are written only when a record exists, so saving with none leaves the stored
        // string as it is.
        if (answerChars != null) editor.putString("W" + examPath, new String(answerChars));
        editor.putInt("OP" + examPath, optionIndex);
        editor.apply();
        Log.i(tag, "save OP=" + optionIndex);
    }

    public void setAutoSpeak(boolean autoSpeak) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ExamApplication.getInstance());
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("autoSpeak", autoSpeak);
        editor.apply();
    }

    /**
     * Unlike setExamPath, this keeps the stored records and loads them for selPath. setOptionIndex
     * changes only memory, so call save() before switching or the previous exam's option index is
     * lost.
     */
    public void switchExam(String selPath) {
        Logger.logInfo(tag, "");

        this.examPath = selPath;
        loadPrefs();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ExamApplication.getInstance());
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("UsedExam", this.examPath);
        editor.apply();
    }

    public void setFontScale(String scale) {
        fontScale = scale;
    }

    public void putLongPref(String name, long value) {
        PreferenceManager.getDefaultSharedPreferences(ExamApplication.getInstance()).edit().putLong(name, value).apply();
    }

    public void setOptionIndex(int optionIndex) {
        this.optionIndex = optionIndex;
    }

    public void putStringPref(String name, String value) {
        PreferenceManager.getDefaultSharedPreferences(ExamApplication.getInstance()).edit().putString(name, value).apply();
    }

    public void setTtsRateLevel(int rate) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ExamApplication.getInstance());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("ttsRateLevel", rate);
        editor.apply();
    }

    void setVersionCode(int versionCode) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ExamApplication.getInstance());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("version_code", versionCode);
        editor.apply();
    }

    /**
     * 记录答题结果：correct 为 true 时记为 '0'，否则记为 '1'
     */
    void setAnswer(int step, boolean correct) {
        // A new record is made when none exists or the stored one is shorter than the current
        // question count. Every entry starts as '1', and a shorter old record is discarded. For
        // example, with 5 questions and no record, the array is "11111"; setAnswer(2, true) then
        // gives "11011".
        if (answerChars == null || answerChars.length < ResourceManager.getInstance().getQuestionCount()) {
            answerChars = new char[ResourceManager.getInstance().getQuestionCount()];
            Arrays.fill(answerChars, (char) 0x31);
        }
        // A step past the end is ignored, yet the record is still saved.
        if (step < answerChars.length) answerChars[step] = (correct) ? ((char) 0x30) : ((char) 0x31);
        this.save();
    }

    /**
     * One <app> entry from soft.xml. index is its position as a string, and image is not set by
     * the parser.
     */
    public static class SoftwareItem {
        public String index;
        public String name;
        public String size;
        public String desc;
        public String link;
        public String icon;
        public String detail;
        public Bitmap image;
    }
}
