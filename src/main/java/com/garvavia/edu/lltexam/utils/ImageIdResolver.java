/*
 * Static helpers: drawable lookup by name in the application's resources, full-width to half-width
 * conversion, integer parsing with a default, and turning a bit mask into letters.
 */
package com.garvavia.edu.lltexam.utils;

import com.garvavia.edu.lltexam.app.ExamApplication;

public abstract class ImageIdResolver {

    /**
     * Returns the id of the drawable named source, or def when there is none.
     */
    public static int getResId(String source, int def) {
        ExamApplication app = ExamApplication.getInstance();
        int id = app.getResources().getIdentifier(source, "drawable", app.getPackageName());
        return id == 0 ? def : id;
    }

    /**
     * Maps U+3000 to a plain space and each of U+FF01 to U+FF5E to the character 65248 below it,
     * so 65313 becomes 65, 'A'.
     */
    public static String toHalfWidth(String s) {
        char[] songs = s.toCharArray();
        for (int i = 0; i < songs.length; i++) {
            if (songs[i] == 12288) {// 全角空格
                songs[i] = ' ';
            } else if (songs[i] > 65280 && songs[i] < 65375) {// 其他全角字符
                songs[i] = (char) (songs[i] - 65248);
            }
        }
        s = new String(songs);
        return s;
    }

    /**
     * Any exception, including null or non-numeric input, returns def after printing the stack
     * trace.
     */
    public static int parseIntOrDefault(String s, int def) {
        int no = def;
        try {
            no = Integer.parseInt(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return no;
    }

    /**
     * Bit i adds 'A' + i, lowest bit first: 5 (bits 0 and 2) gives "AC", and bits 26 to 31 map to
     * the characters after 'Z'.
     */
    public static String flagsToLetters(int flags) {
        StringBuilder sb = new StringBuilder();
        char ch = 65;
        int flagBit = 1;
        for (int i = 0; i < 32; i++) {
            if ((flags & flagBit) != 0) {
                sb.append(ch);
            }
            ++ch;
            flagBit *= 2;
        }
        return sb.toString();
    }
}
