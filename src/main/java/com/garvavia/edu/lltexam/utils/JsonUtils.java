/*
 * Gives each caller a new Gson instance with default settings.
 */
package com.garvavia.edu.lltexam.utils;

import com.google.gson.Gson;

/**
 * JSON工具类。
 */
public abstract class JsonUtils {

    /**
     * 创建GSON实例。
     */
    public static Gson createGson() {
        return new Gson();
    }

}
