package com.garvavia.edu.lltexam.utils;

/**
 * Lifecycle states in declaration order; the code shown defines no transitions between them.
 */
public enum Constant$Status {
        PENDING,    //等待
        RUNNING,    //运行中
        FINISHED    //已完成
    }
