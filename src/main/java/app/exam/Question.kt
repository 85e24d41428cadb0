/*
 * Base type for exam questions: topic, image and comment are fixed at construction. Each subclass
 * supplies choices, answer index and ExamType, and may add an answer image, which is null by
 * default.
 */
package app.exam

import android.graphics.Bitmap
import com.garvavia.edu.lltexam.engine.ExamType

abstract class Question(
    val topic: String,
    val image: Bitmap?,
    val comment: String
) {
    abstract val choiceCount: Int
    abstract fun getChoiceText(index: Int): String
    abstract val answerIndex: Int
    abstract fun getChoiceImage(index: Int): Bitmap?
    abstract val type: ExamType
    open val answerImage: Bitmap?
        get() = null
}
