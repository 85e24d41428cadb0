package com.garvavia.edu.lltexam.engine;

/**
 * Kinds of exam question; each constant's own comment gives its Chinese label.
 */
public enum ExamType {
    CHOICE,         //选择
    FILL_BLANKS,    //填空
    QA              //问答
}
