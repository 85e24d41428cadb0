/*
 * Turns font and del tags met during HTML conversion into spans on the Editable. An opening tag
 * records the current text length, and the closing tag pops that start and spans from it to the
 * current end. Font tags also push their size attribute, which the close parses as sp and converts
 * to pixels through the application's display metrics. Both tag kinds share one position stack, so
 * each span relies on tags closing in reverse order of opening.
 */
package com.garvavia.edu.lltexam.utils;

import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;

import com.garvavia.edu.lltexam.app.ExamApplication;

import java.util.Collection;
import java.util.Stack;

import org.xml.sax.Attributes;

/**
 * 功能：Html的标签处理器
 */
public class HtmlTagHandler implements AttributeUtils.TagHandler {

    /**
     * Created on the first opening tag; holds the output lengths where the still-open font and del
     * tags began.
     */
    private Stack<Integer> positions;                   //开始结束下标临时存放的
    private Stack<String> sizes;                        //存放标签size属性的临时容器

    @Override
    public boolean handleTag(boolean opening, String tag, Editable output, Attributes attributes) {

        if (opening) {
            handleStartTag(tag, output, attributes);
        } else {
            handleEndTag(tag, output, attributes);
        }

        // The result is true only for del, whether opening or closing; font and every other tag
        // give false.
        return isDelTag(tag);
    }

    /**
     * 功能：是否为“del”标签
     */
    private boolean isDelTag(String tag) {
        return tag.equalsIgnoreCase("del");
    }

    /**
     * 功能：处理开始标签
     */
    private void handleStartTag(String tag, Editable output, Attributes attributes) {
        if (tag.equalsIgnoreCase("font")) {         //改变字体大小的标签
            markFontStart(output, attributes);
        } else if (tag.equalsIgnoreCase("del")) {   //删除线的标签
            markStrikeStart(output);
        }
    }

    /**
     * 功能：处理结束标签
     */
    private void handleEndTag(String tag, Editable output, Attributes attributes) {
        if (tag.equalsIgnoreCase("font")) {
            applyFontSize(output);
        } else if (tag.equalsIgnoreCase("del")) {  //删除线标签的结束
            applyStrike(output);
        }
    }

    /**
     * 功能：标记下删除线的开始
     */
    private void markStrikeStart(Editable output) {
        if (positions == null) {
            positions = new Stack<>();
        }

        int len = output.length();
        positions.push(len);
    }

    /**
     * 功能：标记下的font标签的开始
     */
    private void markFontStart(Editable output, Attributes attributes) {
        int len = output.length();

        if (positions == null) {
            positions = new Stack<>();
        }
        positions.push(len);

        if (sizes == null) {
            sizes = new Stack<>();
        }
        // The raw string is pushed even when it is not a number; applyFontSize falls back to a
        // default then.
        String size = AttributeUtils.getAttributeValue(attributes, "size");
        sizes.push(size);
    }

    /**
     * 功能：绘制删除线
     */
    private void applyStrike(Editable output) {
        Object strike = new StrikethroughSpan();
        int end = output.length();
        // Pops the start recorded by markStrikeStart: with "ab" written before the del tag and
        // "abcd" at its close, the strikethrough covers 2 to 4.
        int start = positions.pop();
        output.setSpan(strike, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * 功能：改变字体大小
     */
    private void applyFontSize(Editable output) {
        // When no size was ever pushed, the method returns without adding a span.
        if (isEmpty(sizes)) {
            return;
        }

        int defaultSize = 16;
        int size;

        try {
            // A null or non-numeric value such as "big" fails parsing and falls back to 16 sp.
            size = Integer.parseInt(sizes.pop());
        } catch (Exception e) {
            //无法解析时使用默认大小
            e.printStackTrace();
            size = defaultSize;
        }

        // At a scaled density of 2.0, a size of 16 sp becomes 32 px.
        size = spToPx(ExamApplication.getInstance(), size);

        //改变字体大小
        output.setSpan(new AbsoluteSizeSpan(size), positions.pop(), output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * 功能：判断集合是否为空
     */
    public static boolean isEmpty(Collection collection) {
        if (collection == null || collection.isEmpty()) {
            return true;
        }

        return false;
    }

    /**
     * 功能：sp转px
     */
    public static int spToPx(Context context, float sp) {
        float value = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
        //四舍五入
        int px = (int) (value + 0.5f);
        return px;
    }
}
