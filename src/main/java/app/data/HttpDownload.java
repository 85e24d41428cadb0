/*
 * Static HTTP helpers. download streams a URL into a target file, reports progress to an optional
 * listener, and stops early when cancel() sets a shared flag. readLines fetches a URL and returns
 * its body as text lines decoded with the given charset.
 */
package app.data;

import com.garvavia.edu.lltexam.utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

public abstract class HttpDownload {
    /**
     * volatile so a cancel() from another thread is seen inside the read loop. download clears it
     * at start, so a cancel made before a download begins has no effect, and one flag covers every
     * download running at once.
     */
    private static volatile boolean cancelled;

    /**
     * onProgress is called after each chunk is written. onFailure is called only when an exception
     * occurs, not on cancellation.
     */
    interface DownloadListener {
        void onProgress(int currLen, int totalLen);

        void onFailure();
    }

    public static void cancel() {
        cancelled = true;
    }

    /**
     * 下载文件
     *
     * @param downloadUrl 网址
     * @param target      目标文件
     * @return true-成功 false-失败
     */
    public static boolean download(String downloadUrl, String target, DownloadListener listener) {
        InputStream inputStream;
        HttpURLConnection httpURLConnection;
        int totalLen = 0;
        int currLen = 0;
        cancelled = false;
        try {
            httpURLConnection = (HttpURLConnection) new URL(downloadUrl).openConnection();
            // 30-second connect and read timeouts apply here; readLines sets none.
            httpURLConnection.setConnectTimeout(30000);
            httpURLConnection.setReadTimeout(30000);
            inputStream = httpURLConnection.getInputStream();
            File file = new File(target);
            if (!file.exists()) {
                File parent = file.getParentFile();
                if (parent != null) {
                    if (!parent.mkdirs()) Logger.logError("HttpDownload", "mkdirs failed");
                }
                if (!file.createNewFile()) Logger.logError("HttpDownload", "createNewFile failed");
            }
            int writeLen;
            byte[] bytes = new byte[1024];
            // getContentLength returns -1 when the server sends no length, so onProgress may
            // receive a totalLen of -1.
            totalLen = httpURLConnection.getContentLength();
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            while ((writeLen = inputStream.read(bytes)) != -1) {
                fileOutputStream.write(bytes, 0, writeLen);
                currLen += writeLen;
                if (listener != null) listener.onProgress(currLen, totalLen);
                // Checked after each chunk is written. The partial file is deleted and false is
                // returned without calling onFailure.
                if (cancelled) {
                    inputStream.close();
                    fileOutputStream.close();
                    if (!file.delete()) {
                        Logger.logError("HttpDownload", "delete failed");
                    }
                    return false;
                }
            }
            inputStream.close();
            fileOutputStream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("HttpDownload", "downloadFile " + downloadUrl + " failed " + e.getMessage());
            if (listener != null) listener.onFailure();
            return false;
        }
    }

    /**
     * 读取网址中的文本内容
     */
    public static Vector readLines(String downloadUrl, String charsetName) throws IOException {
        // I/O errors propagate to the caller; the reader is closed in finally once reading starts.
        HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(downloadUrl).openConnection();
        InputStream inputStream = httpURLConnection.getInputStream();

        Vector lines = new Vector();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, charsetName));
        String line;

        try {
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } finally {
            reader.close();
        }
        return lines;
    }
}
