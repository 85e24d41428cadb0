/*
 * Owns the process-wide question bank and the data directory it is read from. init calls load,
 * which on first run (stored version code 0) copies a bundled zip out of the raw resources into
 * dataDir and extracts it. load then picks the saved exam library, falling back to the first one,
 * and builds the bank through the loader factory. The question accessors delegate to that bank and
 * return fixed defaults while it is null. refreshDataPath and reloadData recompute dataDir, first
 * moving any old data folder from the storage root into the app-specific external folder.
 */
package app.data;

import android.graphics.Bitmap;
import android.os.Environment;

import com.garvavia.edu.lltexam.R;
import com.garvavia.edu.lltexam.app.ExamApplication;
import com.garvavia.edu.lltexam.engine.ExamType;
import com.garvavia.edu.lltexam.utils.DisplayUtils;
import com.garvavia.edu.lltexam.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.zip.ZipException;

/**
 * 资源管理类。 完成包含题库，照片读取的各种资源管理工作。这个类是一个单例，不能直接创建，需要调用:
 * ResourceManager.getInstance()来获取实例。
 */
public class ResourceManager {
    /**
     * Set once extraction succeeded, so a later load in the same process records the version code
     * without extracting again.
     */
    private boolean copied = false;

    /**
     * Cleared at the start of init and set in its finally block, so it means a load attempt has
     * finished, not that it succeeded.
     */
    private boolean initialized = false;

    // 当前加载的单元
    private LibraryInfo currentUnit;
    /**
     * Null until load runs; each question accessor below checks it before delegating.
     */
    ExamDataSource bank;

    private static ResourceManager instance = null;

    /**
     * Starts at the storage-root folder, the same place moveDataDirectory treats as the old
     * location, until refreshDataPath or reloadData replaces it.
     */
    public static String dataDir = Environment.getExternalStorageDirectory()
            + "/lltexam/";

    /**
     * 从raw复制文件 fileName：dataDir下文件名不含路径
     *
     * @param fileName 参数
     * @param resId    参数
     * @return boolean 返回类型
     */
    private boolean copyResource(int resId, String fileName) {
        InputStream inputStream = ExamApplication.getInstance().getResources().openRawResource(resId);

        File file = new File(dataDir + fileName);
        FileOutputStream fileOutputStream = null;
        try {
            if (!file.exists()) {
                // A false result here is only logged; opening the FileOutputStream below is what
                // decides whether the copy fails.
                if (!file.getParentFile().mkdirs()) {
                    Logger.logError("ResMngr", "mkdirs failed");
                }
                if (!file.createNewFile()) {
                    Logger.logError("ResMngr", "createNewFile failed");
                }
            }

            fileOutputStream = new FileOutputStream(file);
            byte[] bs = new byte[8192];
            int readed;
            readed = inputStream.read(bs);

            // read returns -1 at end of stream, which ends the loop; for example a 20000-byte
            // resource is written as 8192, 8192 and 3616 bytes.
            while (readed > 0) {
                fileOutputStream.write(bs, 0, readed);
                readed = inputStream.read(bs);
            }

            inputStream.close();
            fileOutputStream.close();

            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Logger.logError("ResMngr", "copyFile " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Logger.logError("ResMngr", "copyFile " + e.getMessage());
        }

        return false;
    }

    /**
     * 将data.zip解压到dataDir目录下
     *
     * @return 如果解压缩成功返回true
     */
    private boolean copyFiles() {
        Logger.logInfo("ResMngr", "copyFiles");

        File dir = new File(dataDir);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                Logger.logError("ResMngr", "mkdirs failed");
            }
        }

        // A failed copy is only logged; extraction is still attempted on whatever data.zip exists
        // in dataDir.
        if (!copyResource(R.raw.data, "data.zip")) {
            Logger.logError("ResMngr", "copy data.zip failed");
        }

        File zipFile = new File(dataDir + "data.zip");
        try {
            // Only an unzip that completes without an exception makes copyFiles report true.
            ZipExtractor.unzip(zipFile, dataDir);

            return true;
        } catch (ZipException e) {
            e.printStackTrace();
            Logger.logError("ResMngr", "unzip failed:" + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Logger.logError("ResMngr", e.getMessage());
        }

        return false;
    }

    /**
     * Instantiates a new resource manager.
     */
    private ResourceManager() {
    }

    /**
     * Gets the single instance of ResourceManager.
     *
     * @return 返回唯一实例
     */
    public static ResourceManager getInstance() {
        if (instance == null) {
            instance = new ResourceManager();
        }
        return instance;
    }

    /**
     * 加载数据
     *
     * @return 有错误返回false
     * @throws FileNotFoundException
     */
    private boolean load() throws FileNotFoundException {
        Logger.logInfo("ResMngr", "load");

        // A version code of 0 marks that the bundled data has not been extracted yet; after
        // success the current app version code is stored, so later loads skip this block.
        if(ExamSettings2.getInstance().getVersionCode() == 0) {
            // 只需解压缩一次
            if(copied || copyFiles()) {
                copied = true;
                ExamSettings2.getInstance().setVersionCode(DisplayUtils.getVersionCode( ExamApplication.getInstance()));
            } else {
                Logger.logError("ResMngr", "copyFiles failed");
            }
        }

        // The saved exam path selects the library; a path that matches none falls back to the
        // library at index 0.
        LibraryInfo library = LibraryManager.getInstance().getLibrary(ExamSettings2.getInstance().getExamPath());
        if (library == null) {
            library = LibraryManager.getInstance().getLibraryAt(0);
        }

        Logger.logInfo("ResMngr", "load count=" + LibraryManager.getInstance().getLibraryCount() + ",unit=" + library);
        bank = BankLoader.ExamLibFactory.create(library);
        currentUnit = library;

        // Reports false when the factory returns null or the bank says it did not load.
        return bank != null && bank.isLoaded();
    }

    /**
     * Returns true when there is nothing to move, or when the old folder was copied and then
     * deleted; returns false when the app-specific folder is unavailable, the copy reports a
     * nonzero code, or deletion fails.
     */
    private boolean moveDataDirectory() {
        Logger.logInfo("ResMngr", "move dir");
        String oldDir = Environment.getExternalStorageDirectory().getPath() + File.separator + "lltexam";

        if(!new File(oldDir).exists()) {
            Logger.logInfo("ResMngr", oldDir + " not exists");
            return true;
        }

        File externalFolder = ExamApplication.getInstance().getExternalFilesDir(null);
        if (externalFolder == null) {
            return false;
        }

        String newDir = externalFolder.getAbsolutePath() + File.separator + "lltexam" + File.separator;
        // A nonzero return counts as failure, and the old folder is left in place.
        if(0 != DisplayUtils.copyDirectory(oldDir, newDir)) {
            Logger.logWarn("ResMngr", "copyDir failed");
            return false;
        }

        // The old folder is removed only after the copy returned 0, so its data is deleted only
        // once it exists in the new place.
        return DisplayUtils.deletePath(oldDir);
    }

    /**
     * 取对应index的题目
     *
     * @param index 参数
     * @return String 返回类型
     */
    public String getQuestionText(int index, int offset) {
        if (bank != null) {
            return bank.getTextLine(index, offset);
        }

        return "";
    }

    /**
     * 取有几项提问
     *
     * @param index 索引
     * @return int 返回类型
     */
    public int getOptionCount(int index) {
        if (bank != null) {
            return bank.getChoiceCount(index);
        }

        // With no bank loaded, two options are reported.
        return 2;
    }

    /**
     * 读取对应index的解析
     *
     * @param index 参数
     * @return String 返回类型
     */
    public String getExplanation(int index) {
        if (bank == null) {
            return "";
        }
        return bank.getAnswer(index);
    }

    /**
     * 取对应index的正确答案
     *
     * @param index 索引
     * @return int 返回类型
     */
    public int getCorrectAnswer(int index) {
        if (bank != null) {
            return bank.getAnswerIndex(index);
        }

        return 0;
    }

    /**
     * 获得当前单元名称
     *
     * @return String 返回类型
     */
    public String getUnitName() {
        if (bank == null) {
            return "";
        }
        return bank.getName();
    }

    /**
     * @return 当前加载的题库
     */
    public ExamDataSource getBank() {
        return bank;
    }

    /**
     * @return String 返回类型
     */
    public String getSubjectName() {
        if (bank == null) {
            return "";
        }
        return bank.getPath();
    }

    /**
     * @param index 索引
     * @return Bitmap 返回类型
     */
    public Bitmap getBitmap(int index) {
        if (bank != null) {
            return bank.getPreview(index);
        }
        return null;
    }

    /**
     * 设置路径
     *
     * @return String 新的数据路径
     */
    public String refreshDataPath() {
        String path = computeDataDir();
        Logger.logInfo("ResMngr", "setContext,path=" + path);
        // computeDataDir always returns a path ending in a separator, so appending "lltexam/"
        // gives for example ".../files/lltexam/".
        dataDir = path + "lltexam/";
        return dataDir;
    }

    /**
     * 取当前加载的单元，如果为null，说明没有加载
     *
     * @return LibraryInfo 返回类型
     */
    public LibraryInfo getCurrentUnit() {
        return currentUnit;
    }

    /**
     * 取指定题目的答案
     *
     * @param index 参数
     * @return String 返回类型
     */
    public String getOptionText(int index) {
        if (bank != null) {
            return bank.getChoiceText(index);
        }
        return "";
    }

    /**
     * 取应该存放用户数据的路径 如果外部存储已挂载，优先放在应用特定目录上，否则放在手机内存上
     *
     * @return 返回绝对路径
     */
    public String computeDataDir() {
        // A failed migration only logs a warning; the path below is still computed.
        if(!moveDataDirectory()) {
            Logger.logWarn("ResMngr", "move dir failed");
        }

        // Prefers the app-specific external folder when storage is mounted, then the storage root
        // if that folder is unavailable, and internal storage when storage is not mounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File externalFolder = ExamApplication.getInstance().getExternalFilesDir(null);
            if (externalFolder == null) {
                return Environment.getExternalStorageDirectory().getPath() + File.separator;
            }

            return externalFolder.getAbsolutePath() + File.separator;
        }

        return ExamApplication.getInstance().getFilesDir().getPath() + File.separator;
    }

    public int getQuestionCount() {
        if (bank != null) {
            return bank.getCount();
        }

        return 0;
    }

    public ExamType getQuestionType(int index) {
        if (bank != null) {
            return bank.getExamType(index);
        }

        return ExamType.CHOICE;
    }

    public boolean init() {
        Logger.logInfo("ResMngr", "init: ");
        initialized = false;

        boolean ret = false;
        try {
            ret = load();
        } catch (Exception ex) {
            Logger.logError("ResMngr", ex.getMessage());
        } finally {
            initialized = true;
        }

        return ret;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public Vector findQuestions(String s) {
        if(bank != null) {
            return bank.getQuestions(s);
        }

        // A fresh empty Vector is returned while no bank is loaded.
        return new Vector();
    }

    /**
     * 强制重新加载资料
     */
    public void reloadData() {
        // Same path update as refreshDataPath, followed by a full init so the bank is rebuilt from
        // the new location.
        String path = computeDataDir();
        Logger.logInfo("ResMngr", "setContext,path=" + path);
        dataDir = path + "lltexam/";
        init();
    }
}
