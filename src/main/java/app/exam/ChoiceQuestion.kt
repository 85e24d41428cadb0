/*
 * A multiple-choice question that carries choice texts, one optional image per choice and a
 * ChoiceType. Both accessors bound the index by the size of the choices list and fall back to an
 * empty string or null.
 */
package app.exam

import android.graphics.Bitmap
import com.garvavia.edu.lltexam.engine.ExamType
import com.garvavia.edu.lltexam.engine.xls.ChoiceType

class ChoiceQuestion(
    topic: String,
    img: Bitmap?,
    comment: String,
    private val choices: MutableList<String>,
    override val answerIndex: Int,
    private val choiceImages: MutableList<Bitmap?>,
    private val choiceType: ChoiceType
) : Question(topic, img, comment) {

    override val choiceCount: Int
        get() = choices.size

    override fun getChoiceText(index: Int): String {
        if (index >= 0 && index < choices.size) {
            return choices[index]
        }
        return ""
    }

    /**
     * The bound is checked against choices, not choiceImages, so choiceImages must be at least as
     * long as choices.
     */
    override fun getChoiceImage(index: Int): Bitmap? {
        if (index >= 0 && index < choices.size) {
            return choiceImages[index]
        }
        return null
    }

    override val type: ExamType
        get() = ExamType.CHOICE

    fun getChoiceType(): ChoiceType {
        return choiceType
    }
}
