/*
 * Serves questions from a binary bank made of three files in the library folder: e.i holds the
 * index, c.d the question texts and a.d the choice texts. isLoaded parses e.i into one
 * QuestionState per question, each holding byte offsets into the other two files. Getters then
 * open one question at a time and cache its text, choice lines and image bytes, keyed by
 * currentIndex. isLoaded must run first, because items stays empty until then.
 */
package app.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.garvavia.edu.lltexam.engine.ExamType
import com.garvavia.edu.lltexam.engine.xls.ChoiceType
import com.garvavia.edu.lltexam.utils.Logger
import java.io.DataInputStream
import java.io.FileInputStream
import java.io.IOException
import java.util.Vector

class ClassicExamLib(private val libUnit: LibraryInfo) : ExamDataSource {
    private var libDir = ""
    private var libName = ""
    private var author = ""
    private var items = Vector<QuestionState>()
    /**
     * -1 means no question is open yet, so the first getter call always loads one.
     */
    private var currentIndex = -1
    private var currentChoiceText = ""
    /**
     * Only grows, never shrinks, so slots past the open question's choice count can still hold
     * text from an earlier question.
     */
    private var currentChoiceLines = Array<String?>(10) { null }

    private var image: ByteArray? = null
    private var classics = Vector<Int>()

    /**
     * Returns the selectedIndex field, which loadExamIndex fills with the image position;
     * loadImage treats -1 as no image.
     */
    private fun getExamIndexDataOffset(index: Int): Int {
        return items.elementAt(index).selectedIndex
    }

    /**
     * With 4 choices the 10-slot array is reused; with 12 choices a new array of 12 replaces it.
     */
    private fun loadChoiceTextLines(index: Int) {
        val len = getChoiceCount(index)
        if (currentChoiceLines.size < len)
            currentChoiceLines = arrayOfNulls(len)

        for (i in 0 until len)
            currentChoiceLines[i] = readAnswer(index, i)
    }

    // 加载选择题
    private fun loadExamIndexChoiceText(index: Int) {
        // wrongCount holds this question's byte offset into c.d. readUTF reads a 2-byte length
        // followed by modified UTF-8. On an IOException an error string is stored as the text
        // instead of throwing.
        val dataPos = items.elementAt(index).wrongCount
        try {
            val fis = FileInputStream(ResourceManager.dataDir + libUnit.path + "/c.d")
            DataInputStream(fis).use { dis ->
                dis.skipBytes(dataPos)
                currentChoiceText = dis.readUTF()
            }

        } catch (ex: IOException) {
            println("exception in load topic index=" + index + " pos=" + dataPos)
            ex.printStackTrace()
            currentChoiceText = "读取试题出错！"
        }
    }

    /**
     * An out-of-range index returns silently and leaves the previous question cached. currentIndex
     * is set last, after all three loads.
     */
    private fun openExam(index: Int) {
        if (index < 0 || index >= items.size)
            return

        loadExamIndexChoiceText(index)
        loadChoiceTextLines(index)
        loadImage(index)
        currentIndex = index
    }

    private fun loadImage(index: Int) {
        val posImage = getExamIndexDataOffset(index) // 获得该题的图片位置
        if (posImage == -1) {
            image = null
            return
        }
        image = ImageManager.getInstance().readImage(posImage, libDir)
    }

    /**
     * Each choice entry is a byte offset into a.d. With no choice array, index 0 yields the true
     * label and any other index yields the false label.
     */
    private fun readAnswer(index: Int, answerIndex: Int): String {
        val exam = items.elementAt(index)
            ?: return ""
        val choiceIndexes = exam.choices
        if (choiceIndexes == null) {
            return if (answerIndex == 0) "对" else "错"
        }

        var str = ""
        try {
            // An answerIndex past the array throws here and is caught below, so the caller gets
            // error text instead of an exception.
            val answerIndexOffset = choiceIndexes[answerIndex]
            val fis = FileInputStream(ResourceManager.dataDir + libDir + "/a.d")
            DataInputStream(fis).use { dis ->
                dis.skip(answerIndexOffset.toLong()) // 跳到特定位置开始读答案
                str = dis.readUTF() // 读出答案串
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            return "读取答案出错:" + ex.message
        }

        return str
    }

    // 加载所有试卷信息
    private fun loadExamIndex(): Boolean {
        // Cleared so that listByExamType rebuilds its list for the newly read index.
        classics.clear()
        libName = libUnit.name
        libDir = libUnit.path
        author = libUnit.author
        var fis: FileInputStream? = null
        try {
            fis = FileInputStream(ResourceManager.dataDir + libUnit.path + "/e.i")
            val dis = DataInputStream(fis)
            // Signed 16-bit count; a value read as negative makes the loop run zero times.
            val count = dis.readShort().toInt() // 试卷总数
            items.clear()
            Logger.logInfo("ClassicExamLib", "Read exam count = $count")
            for (i in 0 until count) {
                // 读试卷信息
                var type = dis.readByte().toInt()
                while (type < 0)
                    type += 256
                val examItem = QuestionState()
                examItem.answered = type == 1
                var choiceCount: Int = dis.readByte().toInt()
                while (choiceCount < 0) // 选择项个数
                    choiceCount += 256
                // The 4-byte big-endian index of the correct choice.
                examItem.score = readInt32(dis) // 正确选项索引
                examItem.wrongCount = readInt24(dis) // 加载选择题文本的偏移值
                examItem.choices = IntArray(choiceCount)
                // 各选择项偏移
                for (j in 0 until choiceCount)
                    examItem.choices!![j] = readInt24(dis)

                // Only flagged items carry the trailing 3-byte image position; for the others
                // selectedIndex stays at its default.
                if (examItem.answered) {// 读出图片位置
                    examItem.selectedIndex = readInt24(dis)
                }

                items.addElement(examItem)
            }
            dis.close()
            Logger.logInfo("ClassicExamLib", "load exam successfully! real count=" + items.size)
            return true

        } catch (ex: IOException) {
            Logger.logError("ClassicExamLib", "io exception in load exam!")
            ex.printStackTrace()

        } catch (ex: Exception) {
            ex.printStackTrace()
        } finally {
            // Also closes the file when a truncated index throws part way.
            fis?.close()
        }

        // Reached on any failure; items keeps whatever records were added before the error.
        return false
    }

    /**
     * Big-endian unsigned 24-bit read, for example bytes 01 02 03 give 65536 + 512 + 3 = 66051.
     * End of file throws EOFException, an IOException, so a truncated index yields 0 here instead
     * of aborting the load.
     */
    private fun readInt24(dis: DataInputStream): Int {
        val b = IntArray(3)
        try {
            b[0] = dis.readByte().toInt()
            while (b[0] < 0) b[0] += 256
            b[1] = dis.readByte().toInt()
            while (b[1] < 0) b[1] += 256
            b[2] = dis.readByte().toInt()
            while (b[2] < 0) b[2] += 256

        } catch (ex: IOException) {
            ex.printStackTrace()
            return 0
        }

        return b[0] * 65536 + b[1] * 256 + b[2]
    }

    /**
     * Same scheme over 4 bytes. A first byte of 128 or more overflows Int, for example 80 00 00 00
     * becomes Int.MIN_VALUE.
     */
    private fun readInt32(dis: DataInputStream): Int {
        val b = IntArray(4)
        try {
            b[0] = dis.readByte().toInt()
            while (b[0] < 0) b[0] += 256

            b[1] = dis.readByte().toInt()
            while (b[1] < 0) b[1] += 256

            b[2] = dis.readByte().toInt()
            while (b[2] < 0) b[2] += 256

            b[3] = dis.readByte().toInt()
            while (b[3] < 0) b[3] += 256

        } catch (ex: IOException) {
            ex.printStackTrace()
            return 0
        }

        return b[0] * 16777216 + b[1] * 65536 + b[2] * 256 + b[3]
    }

    override fun getThumbnail(param: Int, size: Int): Bitmap? {
        return null
    }

    override fun isLoaded(): Boolean {
        Logger.logInfo("ClassicExamLib", "initLib " + libUnit)
        // Reads the index afresh on every call.
        return loadExamIndex()
    }

    override fun getAnswer(index: Int): String {
        return ""
    }

    override fun getImage(i: Int): Bitmap? {
        return null
    }

    /**
     * Opens every question in turn and reads it from disk, so the cache ends on the last question.
     * An empty topic returns an empty list without scanning.
     */
    override fun getQuestions(topic: String): Vector<Int> {
        val result = Vector<Int>()
        if (topic.isEmpty())
            return result

        for (idx in 0 until count) {
            val txt = getChoiceText(idx)
            if (txt.contains(topic)) {
                result.add(idx)
            }
        }

        return result
    }

    /**
     * Indexes out of range fall back to CHOICE instead of throwing.
     */
    override fun getExamType(index: Int): ExamType {
        if (index >= 0 && index < items.size) {
            val info = items[index]
            return info.type
        }

        return ExamType.CHOICE
    }

    override fun getPath(): String {
        return libUnit.name
    }

    override fun getCount(): Int {
        return items.size
    }

    /**
     * The answer index already sits in items, but the question is opened anyway, which refreshes
     * the cache as a side effect.
     */
    override fun getAnswerIndex(index: Int): Int {
        if (currentIndex != index)
            openExam(index)
        return items.elementAt(index).score
    }

    /**
     * A missing choice array counts as 2, matching the two labels in readAnswer.
     */
    override fun getChoiceCount(index: Int): Int {
        val exam = items.elementAt(index)
        val choices = exam.choices
        return choices?.size ?: 2
    }

    /**
     * post is not range-checked; a value past the array length throws.
     */
    override fun getTextLine(index: Int, post: Int): String? {
        if (currentIndex != index)
            openExam(index)
        return currentChoiceLines[post]
    }

    /**
     * Decodes the cached bytes again on every call.
     */
    override fun getPreview(index: Int): Bitmap? {
        if (currentIndex != index)
            openExam(index)
        if (image != null)
            return BitmapFactory.decodeByteArray(image, 0, image!!.size)
        return null
    }

    override fun getName(): String {
        return libUnit.author
    }

    override fun getChoiceText(index: Int): String {
        if (currentIndex != index)
            openExam(index)
        return currentChoiceText
    }

    override fun countByType(t: ChoiceType): Int {
        if (t == ChoiceType.Normal)
            return count
        return 0
    }

    override fun listByType(t: ChoiceType): Vector<Int>? {
        return if (t == ChoiceType.Normal)
            listByExamType(ExamType.CHOICE)
        else
            null
    }

    override fun countByExamType(t: ExamType): Int {
        return if (t == ExamType.CHOICE) count else 0
    }

    /**
     * Built once and the same Vector is returned every time, so a caller that mutates it changes
     * the cache.
     */
    override fun listByExamType(t: ExamType): Vector<Int>? {
        if (classics.isEmpty()) {
            for (i in 0 until count) {
                classics.add(i)
            }
        }

        return if (t == ExamType.CHOICE) classics else null
    }
}
