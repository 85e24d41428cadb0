package app.exam

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.exam.XssLoader.Helper.errorLog
import app.exam.XssLoader.Helper.readCell as read
import app.exam.XssLoader.Helper.readSummary
import com.garvavia.edu.lltexam.engine.xls.ChoiceType
import com.garvavia.edu.lltexam.utils.Logger
import com.garvavia.edu.lltexam.utils.ImageIdResolver.toHalfWidth
import java.io.File
import java.io.InputStream
import java.util.Vector
import org.apache.poi.ss.usermodel.FormulaEvaluator
import org.apache.poi.ss.usermodel.PictureData
import org.apache.poi.xssf.usermodel.XSSFDrawing
import org.apache.poi.xssf.usermodel.XSSFPicture
import org.apache.poi.xssf.usermodel.XSSFRow
import org.apache.poi.xssf.usermodel.XSSFSheet
import org.apache.poi.xssf.usermodel.XSSFWorkbook

open class XlsxExamLoader : XssLoader {
    private var loadedSummary: ExamSummary? = null

    override fun getSummary(): ExamSummary? = loadedSummary

    private var filePath: String = ""
    private val pictures: MutableMap<String, PictureData> = HashMap()
    private val questions = Vector<Question>()

    override fun getQuestions(): Vector<Question> = questions

    //读取图片
    private fun loadPicture(sheetIndex: Int, rowNum: Int, colNum: Int): Bitmap? {
        // Pictures are looked up by the same "sheet_row_col" key that collectSheetPictures builds,
        // with zero-based row and column, so a picture anchored at row 7, column 3 of sheet 0 is
        // found under "0_7_3"; a cell without a picture yields null.
        val key = "${sheetIndex}_${rowNum}_${colNum}"
        return pictures[key]?.let { pd ->
            val bytes = pd.data
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
    }

    /**
     * Each picture is keyed only by the top-left cell of its anchor, so a second picture starting
     * in the same cell overwrites the first; the returned map is the shared pictures field, not a
     * per-sheet copy.
     */
    private fun collectSheetPictures(
        sheetIndex: Int,
        sheet: XSSFSheet,
        workbook: XSSFWorkbook
    ): Map<String, PictureData> {
        sheet.relations.forEach { part ->
            if (part is XSSFDrawing) {
                part.shapes.forEach { shape ->
                    //解析工作表中的图片
                    // Text boxes and other shapes are not pictures and are skipped.
                    val picture = shape as? XSSFPicture ?: return@forEach
                    val anchor = picture.clientAnchor
                    val colIndex = anchor.from.col
                    val rowIndex = anchor.from.row
                    val key = "${sheetIndex}_${rowIndex}_${colIndex}"
                    Logger.logInfo(
                        "XSSLoader",
                        "getSheetPictures07 index=$key"
                    )
                    try {
                        //存储图片到数据容器
                        pictures[key] = picture.pictureData
                    } catch (e: Exception) {
                        Logger.logError(
                            "XlsxExamLoader",
                            "getSheetPictures07 index=$key exception=${e.message}"
                        )
                    }
                }
            }
        }
        return pictures
    }

    /**
     * Column 1 holds the question and column 12 the answer; choice questions read options from
     * columns 2 to 11, while the first entry of the type list gets two fixed options; column 13 is
     * passed to ChoiceQuestion as method.
     */
    private fun addChoiceQuestion(
        row: XSSFRow,
        evaluator: FormulaEvaluator,
        isTrueFalse: Boolean,
        type: String
    ) {
        // 读取题目
        val rowIndex = row.rowNum
        val content = read(row, 1, evaluator)
        val image = loadPicture(0, rowIndex, 1)
        val choice: MutableList<String> = mutableListOf()
        val choiceImage: MutableList<Bitmap?> = mutableListOf()
        // A type outside the four listed names falls back to ChoiceType.Normal.
        val selType = when (listOf("判断题", "单选题", "多选题", "选择题").indexOf(type)) {
            0 -> ChoiceType.TrueFalse
            1 -> ChoiceType.SingleChoice
            2 -> ChoiceType.MultipleChoice
            else -> ChoiceType.Normal
        }
        // 答案选项作为列表读取
        val total: Int
        if (!isTrueFalse) {
            // Options stop at the first column that has neither a picture nor text, and the
            // literal text "null" counts as empty, so a gap ends the option list even if later
            // columns are filled.
            for (col in 2 until 12) {
                val cur = read(row, col, evaluator)
                val image = loadPicture(0, rowIndex, col)
                if (image == null && (cur == "null" || cur.isEmpty())) {
                    break
                }
                choice.add(cur)
                choiceImage.add(image)
            }
            // The row is dropped and a message is added to the shared errorLog, so loading goes on
            // with the next row.
            if (content.isEmpty() || choice.isEmpty()) {
                errorLog += "${row.rowNum}行 出错，题目或答案选项为空"
                return
            }
            // The answer letters become a bit mask, one bit per option from A upward: "A C" is
            // made half-width, loses its space to give "AC", and sums to 1 + 4 = 5.
            val answer = toHalfWidth(read(row, 12, evaluator)).replace("\\s".toRegex(), "")
            total = answer.sumOf { 1.shl(it.code - 'A'.code) }
        } else {
            choice.add("正确")
            choiceImage.add(null)
            choice.add("错误")
            choiceImage.add(null)
            // A match with any listed mark selects the first option (bit value 1); any other text,
            // including an empty cell, selects the second (2).
            total = if (listOf("Y", "A", "对", "✓", "正确", "T", "Ｙ", "Ａ", "Ｔ")
                    .contains(read(row, 12, evaluator))
            ) 1 else 2
        }
        val method = read(row, 13, evaluator)
        val question = ChoiceQuestion(
            content,
            image,
            method,
            choice,
            total,
            choiceImage,
            selType
        )
        questions.add(question)
    }

    /**
     * Only sheet 0 is read, so pictures are collected for it alone before rows are parsed.
     */
    private fun loadExams(workbook: XSSFWorkbook): Boolean {
        Logger.logInfo("XlsxExamLoader", "loadExams ")
        val examSheet = workbook.getSheetAt(0) ?: return false
        collectSheetPictures(0, examSheet, workbook)
        val lastRow = examSheet.lastRowNum
        val evaluator = workbook.creationHelper.createFormulaEvaluator()
        // The type in column 0 carries forward, so a row with a blank type cell inherits the type
        // of the nearest row above that had one.
        var curType = ""
        // Data starts at row 5 and runs to the last row; rows missing in between are skipped.
        for (rowIndex in 5..lastRow) {
            val rowData = examSheet.getRow(rowIndex) ?: continue
            //判断题目类
            val type = read(rowData, 0, evaluator)
            if (type != "") {
                curType = type
            }
            val choiceTypes = listOf("判断题", "单选题", "多选题", "选择题")
            val fillAnswerTypes = listOf("简答题", "问答题")
            // A type that matches no branch falls through the when, so the row is ignored without
            // an error message.
            when (curType) {
                in choiceTypes -> {
                    addChoiceQuestion(rowData, evaluator, curType == choiceTypes[0], curType)
                }

                "填空题" -> {
                    addFillBlankQuestion(rowData, evaluator)
                }

                in fillAnswerTypes -> {
                    addAnswerQuestion(rowData, evaluator)
                }

                "" -> {
                    continue
                }
            }
        }
        Logger.logInfo(
            "XlsxExamLoader",
            "loadExams loaded size=${questions.size} messages=${errorLog}"
        )
        // Loading counts as failed only when no row produced a question; rows rejected along the
        // way only leave messages in errorLog.
        return if (questions.size > 0) {
            true
        } else {
            false
        }
    }

    private fun addFillBlankQuestion(rowData: XSSFRow, evaluator: FormulaEvaluator) {
        //填空题
        val rowIndex = rowData.rowNum
        val question = read(rowData, 1, evaluator)
        val image = loadPicture(0, rowIndex, 1)
        var answers = mutableListOf<String>()
        // Two blank formats are accepted: a marker replaced by "<fill>", with answers taken from
        // column 12 split on "||", or braces with hashes around each answer inside the text.
        val questionToShow = if (question.contains("<--NRC-->")) {
            val q = question.replace("<--NRC-->", "<fill>")
            val allAnswers = read(rowData, 12, evaluator)
            answers = allAnswers.split("||").toMutableList()
            q
        } else {
            // Full-width brace and hash characters are folded into the ASCII forms in every mix,
            // so replaceBlanks only has to search for "{#" and "#}".
            val pre = question
                .replace("｛＃", "{#")
                .replace("＃｝", "#}")
                .replace("｛#", "{#")
                .replace("#｝", "#}")
                .replace("{＃", "{#")
                .replace("＃}", "#}")
            replaceBlanks(pre, answers, "{#", "#}")
        }
        // Column 13 is passed to FillBlanksQuestion as the score.
        val score = read(rowData, 13, evaluator)
        questions.add(FillBlanksQuestion(questionToShow, image, answers, score))
    }

    private fun addAnswerQuestion(rowData: XSSFRow, evaluator: FormulaEvaluator) {
        // 简答题目
        val rowIndex = rowData.rowNum
        val content = read(rowData, 1, evaluator)
        val image = loadPicture(0, rowIndex, 1)
        val answer = read(rowData, 12, evaluator)
        val answerImage = loadPicture(0, rowIndex, 13)
        val method = read(rowData, 13, evaluator)
        // An empty question is skipped without adding anything to errorLog, unlike the choice
        // rows.
        if (content.isEmpty()) {
            return
        }
        questions.add(QaQuestion(content, image, answer, answerImage, method))
    }

    /**
     * Returns the text with each blank turned into "<fill>" and appends the text between the
     * delimiters to answers in order. For "a{#x#}b{#y#}" the first pass finds left 1, right 4 and
     * adds "x", then searches on from offset 6 to find left 7, right 10 and adds "y". The second
     * pass gives "a<fill>b<fill>".
     */
    private fun replaceBlanks(
        s: String, answers: MutableList<String>, s1: String, s2: String
    ): String {
        var ss = s
        var leftIndex = ss.indexOf(s1)
        var rightIndex = ss.indexOf(s2)
        while ((leftIndex >= 0) and (rightIndex >= 0)) {
            answers.add(ss.subSequence(leftIndex + s1.length, rightIndex).toString())
            leftIndex = ss.indexOf(s1, rightIndex + s1.length)
            rightIndex = ss.indexOf(s2, rightIndex + s2.length)
        }
        leftIndex = ss.indexOf(s1)
        rightIndex = ss.indexOf(s2)
        while ((leftIndex >= 0) and (rightIndex >= 0)) { // 将空位替换为 <fill>
            // String.replace swaps every equal copy of the blank at once, so repeated identical
            // blanks are all filled here, while the first pass still added one answer for each of
            // them.
            ss = ss.replace(ss.subSequence(leftIndex, rightIndex + s2.length).toString(), "<fill>")
            leftIndex = ss.indexOf(s1)
            rightIndex = ss.indexOf(s2)
        }
        return ss
    }

    override fun loadExam(path: String): Boolean {
        Logger.logInfo("XlsxExamLoader", "loadExam ${path}")
        errorLog = ""
        filePath = path
        // The file stream is closed by use once loadFromStream returns or throws.
        return File(path).inputStream().use { loadFromStream(it) }
    }

    /**
     * Clears the shared state before parsing, checks that a summary exists and that its version is
     * "1", then loads the questions; any exception is caught, its message appended to errorLog,
     * and false returned.
     */
    fun loadFromStream(inputStream: InputStream): Boolean {
        Logger.logInfo("XlsxExamLoader", "loadExamFromInputStream")
        // A KST file comes in here too, so the questions and pictures of an earlier file are
        // dropped here.
        errorLog = ""
        questions.clear()
        pictures.clear()
        try {
            val workbook: XSSFWorkbook = XSSFWorkbook(inputStream)
            val summary = readSummary(workbook)
            // The summary is stored before it is checked, so getSummary returns it even when its
            // version is rejected.
            loadedSummary = summary
            if (summary == null) {
                errorLog += "文件格式不正确"
                Logger.logError("XlsxExamLoader", "openKst ${errorLog}")
                return false
            }
            if (summary.getVersion() != "1") {
                errorLog += "题库版本不支持：${loadedSummary?.getVersion()}"
                Logger.logError("XlsxExamLoader", "openKst ${errorLog}")
                return false
            }
            if (!loadExams(workbook)) {
                errorLog += "文件加载失败"
                Logger.logError("XlsxExamLoader", "openKst ${errorLog}")
                return false
            }
        } catch (e: Exception) {
            errorLog += e.message
            Logger.logError("XlsxExamLoader", "openKst ${errorLog}")
            e.printStackTrace()
            return false
        }
        Logger.logError("XlsxExamLoader", "loadExamFromInputStream message=${errorLog}")
        return true
    }

    companion object
}
