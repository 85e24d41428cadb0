/*
 * Fetches a URL over HTTP, either as text returned in one string or as bytes written to a file.
 * Progress goes to an optional ProgressListener: status 1 on failure, status 2 with a percentage
 * while writing, and status 3 at the end. Returning false from a status-2 call stops the file
 * download. Both methods store the URL in one shared field, but only downloadFile is synchronized.
 */
package com.garvavia.edu.lltexam.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP下载支持类。
 */
public class HttpDownloader {
	/**
	 * Overwritten by each call and read only within the call that set it.
	 */
	private URL url = null;

	/**
	 * 文本文件下载
	 */
	public String fetchText(String urlStr, ProgressListener listener) {
		// Lines build up here, but the text is returned only when no exception occurred; any
		// failure returns null instead.
		StringBuilder builder = new StringBuilder();
		BufferedReader bufferedReader = null;

		try {
			// 创建一个URL对象
			url = new URL(urlStr);
			// 创建一个Http连接
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			// 使用IO流读取数据
			bufferedReader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				// readLine drops line terminators, so each line gets its newline back.
				builder.append(line).append('\n');
			}
		} catch (Exception e) {
			System.out.println("\u6587\u672c\u6587\u4ef6\u4e0b\u8f7d\u5931\u8d25\uff01");
			e.printStackTrace();
			if (listener != null) {
				listener.onProgress(1, "\u4e0b\u8f7d\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e\uff01");
			}
			return null;
		} finally {
			try {
				if (bufferedReader != null)
					bufferedReader.close();
			} catch (IOException e) {
				System.out.println("\u6587\u672c\u6587\u4ef6\u8bfb\u53d6\u6d41\u5173\u95ed\u5931\u8d25\uff01");
				e.printStackTrace();
			}
		}

		// Reached only after a successful read; status 3 is sent before the text is returned.
		if (listener != null) {
			listener.onProgress(3, "\u4e0b\u8f7d\u5b8c\u6210\uff01");
		}
		return builder.toString();
	}

	public synchronized void downloadFile(String urlStr, String dir, String fileName, ProgressListener listener) {
		Log.d("LLTHttpDownload", "downloadFile url=" + urlStr);
		InputStream input = null;
		try {
			url = new URL(urlStr);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
			// The bytes are saved as they come, so the file is asked for uncompressed.
			connection.setRequestProperty("Accept-Encoding", "identity");
			connection.setDoInput(true);
			connection.setDoOutput(false);
			connection.setUseCaches(false);
			connection.setConnectTimeout(1000 * 30);
			connection.setReadTimeout(1000 * 30);
			connection.setInstanceFollowRedirects(true);
			connection.setRequestMethod("GET");

			// Any status other than 200, including 204 or 206, reports status 1 with the server's
			// reason phrase and writes no file.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.d("LLTHttpDownload", "Server returned HTTP "
						+ connection.getResponseCode() + " " + connection.getResponseMessage());
				if (listener != null) {
					listener.onProgress(1, connection.getResponseMessage());
				}
				return;
			}
			input = connection.getInputStream();
			// dir is joined to fileName directly, so it must end with a separator, e.g.
			// "/data/dl/" plus "a.zip".
			File file = new File(dir + fileName);
			Logger.logInfo("LLTHttpDownload","downloadFile to "+dir+fileName);
			// An existing file is kept here, but the FileOutputStream below truncates it, so its
			// contents are replaced.
			if (!file.exists()) {
				file.createNewFile();
			}
			int total = connection.getContentLength();
			// A missing length (-1) or zero becomes 1, so the division below never uses zero or a
			// negative length.
			total = (total > 0) ? total : 1;
			int hasRead = 0;
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			byte b[] = new byte[1024 * 30];//缓冲区大小
			int len;
			while ((len = input.read(b)) != -1) {
				fileOutputStream.write(b, 0, len);
				if (listener != null) {
					// 进度按本次写入之前已读取的字节数计算
					int progress = (int) (hasRead * 100f / total);
					// Returning false cancels: both streams are closed and status 1 is sent, and
					// the bytes written so far stay on disk.
					if (!listener.onProgress(2, progress + "%")) {
						input.close();
						fileOutputStream.close();
						listener.onProgress(1, "\u4e0b\u8f7d\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e\uff01");
						return;
					}
				}
				// Counted after reporting, so a 60 KB body read in two 30 KB chunks reports 0%
				// then 50%, and no 100% is sent; status 3 signals completion instead.
				hasRead += len;
			}
			input.close();
			fileOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			if (listener != null) {
				listener.onProgress(1, "\u4e0b\u8f7d\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e\uff01");
			}
			return;
		} finally {
			// Closes input on paths where the try did not, such as an exception thrown mid-read.
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					Logger.logError("LLTHttpDownload", "\u5b57\u8282\u8bfb\u53d6\u6d41\u5173\u95ed\u5931\u8d25\uff01" + e.getMessage());
					e.printStackTrace();
				}
			}
		}

		// Status 3 with an empty message follows only a fully written body.
		if (listener != null) {
			listener.onProgress(3, "");
		}
	}


}
