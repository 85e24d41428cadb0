/*
 * Holds the Status enum of three task states: pending, running and finished.
 */
package com.garvavia.edu.lltexam.utils;

public class Constant {
    public enum Status {
        PENDING,    //等待
        RUNNING,    //运行中
        FINISHED    //已完成
    }
}
