package com.garvavia.edu.lltexam.utils;

/**
 * The return value is checked only on the downloading callback with progress 2.
 */
public interface ProgressListener {

    /**
     * @param progress 状态：1-失败，2-下载中，3-完成
     * @param msg      消息，失败时为错误消息，下载中时为进度百分比
     * @return 是否继续下载，true-继续，false-终止
     */
    boolean onProgress(int progress, String msg);
}
