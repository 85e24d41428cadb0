/*
 * Keeps a single map of the question banks found under ResourceManager's data path, keyed by path.
 * The constructor and reload run loadLibraries, which rescans the directory. Each visible
 * subdirectory holding an e.d file becomes a built-in bank keyed by its directory name. Each file
 * whose summary opens as xlsx or kst becomes a bank keyed by its full path. After the scan,
 * ExamSettings2 is switched to the first map entry when its exam path is empty or unknown.
 * removeLibrary deletes a bank's files and its map entry.
 */
package app.data;

import ando.file.core.FileUtils;

import android.text.TextUtils;

import app.exam.ExamSummary;
import app.exam.KstLoader;
import app.exam.XssLoader;

import com.garvavia.edu.lltexam.utils.Logger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 对指定路径下的题库进行管理
 */
public class LibraryManager {
    /// 所有库文件列表
    private final Map libraries;
    /**
     * Built when the class loads, so the first getInstance() scans the disk. ResourceManager and
     * ExamSettings2 (after load) must be usable by then.
     */
    private static final LibraryManager instance = new LibraryManager();

    private LibraryManager() {
        libraries = new HashMap();
        loadLibraries();
    }

    /**
     * Acts only on an existing directory; a path to a plain file returns without deleting it.
     * Failures are logged and the walk goes on. The directory itself is deleted last, after its
     * contents.
     */
    public static void deleteRecursively(File removePath) {
        if (removePath == null || !removePath.exists()) {
            return;
        }

        if (!removePath.isDirectory()) {
            return;
        }

        File[] files = removePath.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (file.isFile()) {
                if (!file.delete()){
                    Logger.logError("LibMngr", "delete file failed " + file.getPath());
                }
            } else if (file.isDirectory()) {
                deleteRecursively(file); // 递规的方式删除文件夹
            }
        }

        if (!removePath.delete()) { // 删除目录本身
            Logger.logError("LibMngr", "delete dir failed " + removePath.getPath());
        }
    }

    public static LibraryManager getInstance() {
        return instance;
    }

    private void loadLibraries() {
        Logger.logInfo("LibMngr", "initLib begin");

        // Cleared first so banks whose files are gone disappear on reload.
        libraries.clear();
        String iLibPath = ResourceManager.getInstance().refreshDataPath();
        File iDir = new File(iLibPath);
        // 检查库文件夹
        if (!iDir.exists()) {
            if (!iDir.mkdirs()) {
                Logger.logError("LibMngr", "create lltexam failed");
            }
        }
        File[] iFile = iDir.listFiles();
        // Also reached when creating the directory failed. The map then stays empty and the
        // selected exam is left unchanged.
        if (null == iFile) {
            Logger.logError("LibMngr", "dir is empty");
            return;
        }
        for (File file : iFile) {
            Logger.logInfo("LibMngr", "file=" + file);
            // Hidden directories are skipped, while every regular file is tried as a bank file.
            if (file.isDirectory() && !file.isHidden()) {
                loadLibDir(file);
            } else if (file.isFile()) {
                loadXlsxLib(file);
            }
        }

        String selExamPath = ExamSettings2.getInstance().getExamPath();
        // HashMap iteration order decides which bank index 0 is, so the fallback is not sorted by
        // name or path. With no banks, nothing is switched.
        if (TextUtils.isEmpty(selExamPath) || (getLibrary(selExamPath) == null)) {
            LibraryInfo info = getLibraryAt(0);
            if (info != null) {
                ExamSettings2.getInstance().switchExam(info.path);
            }
        }

        Logger.logInfo("LibMngr", "initLib, find lib count=" + libraries.size() + " examPath=" + ExamSettings2.getInstance().getExamPath());
    }

    /**
     * 加载含有 e.d 文件的题库文件夹
     */
    private void loadLibDir(File dir) {
        // e.d starts with two writeUTF strings, name then author. The key is the directory name
        // alone, unlike file banks, which are keyed by full path.
        String libPath = dir.getPath() + "/e.d";
        File file = new File(libPath);
        if (file.exists()) {
           LibraryInfo info = new LibraryInfo();
            info.path = dir.getName();
            Logger.logInfo("LibMngr", "path=" + info.path);
            // A read error logs and skips this directory.
            try (FileInputStream fis = new FileInputStream(libPath)) {
                DataInputStream dis = new DataInputStream(fis);

                info.name = dis.readUTF();
                info.author = dis.readUTF();
                info.type = 0; // 库文件类型 0-内置 1-xlsx 2-kst
                dis.close();

                Logger.logInfo("LibMngr", "add lib=" + info.name + " path=" + info.path);
                libraries.put(info.path, info);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Logger.logError("LibMngr", e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                Logger.logError("LibMngr", e.getMessage());
            }
        }
    }

    /**
     * 加载单个 xlsx 或 kst 题库文件
     */
    private void loadXlsxLib(File file) {
        Logger.logInfo("LibMngr", "loadXslxLib file=" + file);
        boolean result = false;
        // Starts as 1 for xlsx and becomes 2 for kst. Other extensions leave summary null, and the
        // file is logged as a failed load.
        int type = 1;

        ExamSummary summary = null;
        try {
            if ("xlsx".equalsIgnoreCase(FileUtils.INSTANCE.getExtension(file.getName()))) {
                InputStream is = new FileInputStream(file);
                summary = XssLoader.Helper.openSummary(is);
                is.close();
            } else if ("kst".equalsIgnoreCase(FileUtils.INSTANCE.getExtension(file.getName()))) {
                InputStream is = KstLoader.KstHelper.openKst(file.getPath());
                if (is != null) {
                    summary = XssLoader.Helper.openSummary(is);
                    is.close();
                } else {
                    Logger.logError("LibMngr", "initLib 失败:"  + XssLoader.Helper.getErrorLog());
                }
                // Set even when openKst returned null; summary is then null, so the bank is not
                // added.
                type = 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("LibMngr", e.getMessage());
        }

        if (summary != null) {
            result = true;
        }

        if (result) {
            LibraryInfo libraryInfo = new LibraryInfo();
            libraryInfo.path = file.getPath();
            libraryInfo.type = type;
            libraryInfo.name = summary.getTitle();
            libraryInfo.author = summary.getAuthor();
            libraries.put(libraryInfo.path, libraryInfo);
            Logger.logVerbose("LibMngr", "initLib load success path=" + libraryInfo.path);
        } else {
            Logger.logError("LibMngr", "initLib failed to load file =" + file.getPath());
        }
    }

    public LibraryInfo getLibrary(String path) {
        return (LibraryInfo) libraries.get(path);
    }

    /**
     * Walks the values in HashMap iteration order. Returns null for an index out of range,
     * including a negative one.
     */
    public LibraryInfo getLibraryAt(int index) {
        int i = 0;

        for (Object v : libraries.values()) {
            if (index == i) return (LibraryInfo) v;
            i++;
        }

        return null;
    }

    public int getLibraryCount() {
        return libraries.size();
    }

    public void reload() {
        Logger.logInfo("LibMngr", "reloadLibs");
        loadLibraries();
    }

    /**
     * File banks (type 1 or 2) are keyed by their full path, so that file is deleted directly.
     * Built-in banks and unknown paths take the directory route under computeDataDir() +
     * "lltexam/". The selected exam in ExamSettings2 is not changed here; a later reload applies
     * the fallback.
     */
    public void removeLibrary(String path) {
        Logger.logInfo("LibMngr", "removeLib " + path);

        LibraryInfo libraryInfo = getLibrary(path);
        if ((libraryInfo != null) && (libraryInfo.type > 0)) {
            FileUtils.INSTANCE.deleteFile(libraryInfo.path);
            libraries.remove(path);
            return;
        }

        /// 移除指定的库
        String iLibPath = ResourceManager.getInstance().computeDataDir() + "lltexam";
        iLibPath += "/";
        iLibPath += path;
        Logger.logWarn("LibMngr", "removeLib " + iLibPath);

        File f = new File(iLibPath);
        try {
            LibraryManager.deleteRecursively(f);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("LibMngr", "removeLib " + e.getMessage());
        }
        libraries.remove(path);
    }
}
