/*
 * Public holder, with no checks, for one item's text, image, answer and title.
 */
package app.data;

import android.graphics.Bitmap;

public class ExamItem {
    public String content;
    public Bitmap image;
    public String answer;
    public String title;
}
