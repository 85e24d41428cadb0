/*
 * A fill-in-the-blanks question whose accepted answers serve as its choices. The answer index is
 * always 0 and there are no choice images.
 */
package app.exam

import android.graphics.Bitmap
import com.garvavia.edu.lltexam.engine.ExamType

class FillBlanksQuestion(
    topic: String,
    img: Bitmap?,
    private val answers: MutableList<String>,
    comment: String
) : Question(topic, img, comment) {
    override val choiceCount: Int
        get() = answers.size

    /**
     * The index must lie within 0 until choiceCount, and surrounding whitespace is trimmed from
     * the stored answer.
     */
    override fun getChoiceText(index: Int): String {
        return answers[index].trim()
    }

    override val answerIndex: Int
        get() = 0

    override fun getChoiceImage(index: Int): Bitmap? {
        return null
    }

    override val type: ExamType
        get() = ExamType.FILL_BLANKS
}
