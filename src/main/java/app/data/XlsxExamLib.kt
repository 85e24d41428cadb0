/*
 * Presents one spreadsheet exam as an ExamDataSource whose questions are addressed by position.
 * isLoaded asks a loader to read the file at the library's path; the loader is created lazily
 * through the overridable getLoader. isLoaded then takes the loader's question list and rebuilds a
 * map from ExamType to positions. The per-index getters and type queries read that list and map,
 * so they return empty or default values until isLoaded has run. getName and getPath instead ask
 * the loader for its summary on each call, and return the author and the title respectively.
 */
package app.data

import android.graphics.Bitmap
import app.exam.ChoiceQuestion
import app.exam.ExamSummary
import app.exam.Question
import app.exam.XlsxExamLoader
import app.exam.XssLoader
import com.garvavia.edu.lltexam.engine.ExamType
import com.garvavia.edu.lltexam.engine.xls.ChoiceType
import com.garvavia.edu.lltexam.utils.Logger
import java.io.FileNotFoundException
import java.util.EnumMap
import java.util.Vector

open class XlsxExamLib(private val libUnit: LibraryInfo) : ExamDataSource {

    /**
     * Replaced as a whole by isLoaded and empty before that, so counts are 0 and getters return
     * their defaults.
     */
    private var questions = Vector<Question>()
    private var loader: XssLoader? = null
    /**
     * Holds only types that occur, so a type with no questions has no key rather than an empty
     * vector.
     */
    private val questionsByType = EnumMap<ExamType, Vector<Int>>(ExamType::class.java)

    override fun getQuestions(topic: String): Vector<Int> {
        val result = Vector<Int>()
        // An empty topic matches nothing, because every topic contains the empty string and would
        // otherwise match all positions.
        if (topic.isEmpty()) {
            return result
        }

        val size = count
        for (i in 0 until size) {
            val text = getChoiceText(i)
            // A case-sensitive substring test on each question's topic, so "abc" matches a topic
            // "xabcx".
            if (text.contains(topic)) {
                result.add(i)
            }
        }

        return result
    }

    @Throws(FileNotFoundException::class)
    override fun isLoaded(): Boolean {
        Logger.logVerbose(TAG, "initLib begin $libUnit")
        var bRet = true
        // A failed load is logged and reported through the return value, but the loader's question
        // list is still read and indexed below.
        if (!loader().loadExam(libUnit.path)) {
            Logger.logError(TAG, "initLib load exam failed ${XssLoader.getErrorLog()}")
            bRet = false
        }
        questions = loader().getQuestions()

        // group question indices by their exam type
        var index = 0
        // Positions are appended in list order, so each per-type vector is ascending. The map is
        // cleared first, so calling this twice does not add every position again.
        questionsByType.clear()
        for (q in questions) {
            var vec = questionsByType[q.type]
            if (vec == null) {
                vec = Vector()
                questionsByType[q.type] = vec
            }

            vec.add(index)
            index++
        }

        Logger.logVerbose(TAG, "initLib end")
        return bRet
    }

    override fun getName(): String {
        val summary: ExamSummary? = loader().getSummary()
        // Falls back to an empty string when the loader has no summary or the summary has no
        // author.
        return if (summary?.getAuthor() != null) summary.getAuthor() else ""
    }

    override fun getPath(): String {
        val summary: ExamSummary? = loader().getSummary()
        return if (summary?.getTitle() != null) summary.getTitle() else ""
    }

    override fun getPreview(index: Int): Bitmap? {
        if (index >= 0 && index < questions.size) {
            return questions[index].image
        }
        return null
    }

    override fun getThumbnail(index: Int, choice: Int): Bitmap? {
        if (index >= 0 && index < questions.size) {
            return questions[index].getChoiceImage(choice)
        }
        return null
    }

    override fun getImage(index: Int): Bitmap? {
        if (index >= 0 && index < questions.size) {
            return questions[index].answerImage
        }
        return null
    }

    override fun getCount(): Int = questions.size

    override fun getChoiceText(index: Int): String {
        if (index >= 0 && index < questions.size) {
            return questions[index].topic
        }
        return ""
    }

    override fun getTextLine(index: Int, choice: Int): String {
        if (index >= 0 && index < questions.size) {
            return questions[index].getChoiceText(choice)
        }
        return ""
    }

    /**
     * Out-of-range positions give 0, the same value as a question whose first choice is correct.
     */
    override fun getAnswerIndex(index: Int): Int {
        if (index >= 0 && index < questions.size) {
            return questions[index].answerIndex
        }
        return 0
    }

    override fun getAnswer(index: Int): String {
        if (index >= 0 && index < questions.size) {
            return questions[index].comment
        }
        return ""
    }

    override fun getChoiceCount(index: Int): Int {
        if (index >= 0 && index < questions.size) {
            return questions[index].choiceCount
        }
        return 0
    }

    /**
     * Creates one loader on first use and reuses it, so the summary getters report the most recent
     * load. It is open so that a subclass can return another XssLoader.
     */
    open fun getLoader(): XssLoader {
        if (loader == null) {
            loader = XlsxExamLoader()
        }
        return loader!!
    }

    private fun loader(): XssLoader {
        return getLoader()
    }

    override fun getExamType(index: Int): ExamType {
        if (index >= 0 && index < questions.size) {
            return questions[index].type
        }
        // Out-of-range positions report CHOICE.
        return ExamType.CHOICE
    }

    override fun countByType(type: ChoiceType): Int {
        var count = 0

        for (q in questions) {
            // Questions of any other class are skipped, so only ChoiceQuestion entries are
            // counted.
            val choiceQuestion = q as? ChoiceQuestion ?: continue

            if (choiceQuestion.getChoiceType() == type) {
                count++
            }
        }

        return count
    }

    override fun listByType(type: ChoiceType): Vector<Int> {
        val v = Vector<Int>()

        var index = 0
        // The position is counted for every question, not only for matches, so the returned
        // positions index the full list.
        for (q in questions) {
            val choiceQuestion = q as? ChoiceQuestion
            if (choiceQuestion != null && choiceQuestion.getChoiceType() == type) {
                v.add(index)
            }

            index++
        }

        return v
    }

    override fun countByExamType(type: ExamType): Int {
        val vec = questionsByType[type] ?: return 0
        return vec.size
    }

    /**
     * Returns the map's own vector, so changes made by the caller alter the index. A type with no
     * questions gives null here, while countByExamType gives 0.
     */
    override fun listByExamType(type: ExamType): Vector<Int>? {
        return questionsByType[type]
    }

    companion object {
        private const val TAG = "XlsxExamLib"
    }
}
