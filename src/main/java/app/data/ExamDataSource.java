/*
 * Declares the operations a question bank offers: a load check, counts, name and path, question
 * and choice text, answers, exam type, images, thumbnails, previews and line-limited text, plus
 * counting and listing questions by choice type or by exam type.
 */
package app.data;

import android.graphics.Bitmap;

import com.garvavia.edu.lltexam.engine.ExamType;
import com.garvavia.edu.lltexam.engine.xls.ChoiceType;

import java.io.FileNotFoundException;
import java.util.Vector;

public interface ExamDataSource {
    /**
     * Throws FileNotFoundException, so callers must handle a bank whose backing file is missing.
     */
    boolean isLoaded() throws FileNotFoundException;

    int getCount();

    String getName();

    String getPath();

    Vector getQuestions(String question);

    /**
     * 获取选项数量
     */
    int getChoiceCount(int index);

    /**
     * 获取选项文本
     *
     * @param step 下标
     */
    String getChoiceText(int step);

    String getAnswer(int index);

    int getAnswerIndex(int index);

    ExamType getExamType(int index);

    Bitmap getImage(int index);

    Bitmap getThumbnail(int index, int size);

    Bitmap getPreview(int index);

    String getTextLine(int index, int lineCount);

    /**
     * 获取数量
     */
    int countByType(ChoiceType type);

    /**
     * 获取某类型的所有试题
     */
    Vector listByType(ChoiceType type);

    int countByExamType(ExamType examType);
    Vector listByExamType(ExamType examType);
}
