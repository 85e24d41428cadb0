/*
 * A question-and-answer item with a single free-text answer and an optional answer image.
 */
package app.exam

import android.graphics.Bitmap
import com.garvavia.edu.lltexam.engine.ExamType

class QaQuestion(
    topic: String,
    img: Bitmap?,
    private val answer: String,
    private val qaImg: Bitmap?,
    comment: String
) : Question(topic, img, comment) {
    override val choiceCount: Int
        get() = 1


    /**
     * The index is ignored, so every index returns the one answer.
     */
    override fun getChoiceText(index: Int): String {
        return answer
    }

    override val answerIndex: Int
        get() = 0


    override fun getChoiceImage(index: Int): Bitmap? {
        return null
    }

    /**
     * Replaces the base class's null with this question's own answer image.
     */
    override val answerImage: Bitmap?
        get() = qaImg

    override val type: ExamType
        get() = ExamType.QA
}
