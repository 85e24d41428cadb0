package com.garvavia.edu.lltexam.engine.xls;

/**
 * How a choice question is answered; Normal is the plain, unqualified kind.
 */
public enum ChoiceType {
    Normal,         //普通
    TrueFalse,      //正误题
    SingleChoice,   //单选题
    MultipleChoice  //多选题
}
