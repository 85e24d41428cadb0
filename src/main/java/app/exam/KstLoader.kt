/*
 * Loads exams from a wrapped file format. openKst checks a three-byte "KST" header and reads the
 * whole file. It then checks the version byte and the compression byte, and XORs the payload with
 * a one-byte mask. The result is a stream, wrapped in gzip when the mode is 1, which the inherited
 * loadFromStream parses. Failures set the text in XssLoader's shared error log and return null,
 * and loadExam turns that null into false.
 */
package app.exam

import com.garvavia.edu.lltexam.utils.Logger
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.zip.GZIPInputStream

class KstLoader : XlsxExamLoader() {

    @Throws(FileNotFoundException::class)
    override fun loadExam(path: String): Boolean {
        Logger.logVerbose("KstLoader", "loadExam $path")
        val stream = openKst(path)
        return if (null != stream) {
            loadFromStream(stream)
        } else {
            false
        }
    }

    companion object KstHelper {

        @Throws(IOException::class)
        private fun isKstFile(path: String): Boolean {
            var bSuc = true
            val f = File(path)
            val inputStream = FileInputStream(f)
            val header = ByteArray(3)
            // Bytes that are not read stay zero, so a file shorter than three bytes fails the
            // header check.
            inputStream.read(header)
            inputStream.close()
            if (header[0].toInt() != 'K'.toInt()) bSuc = false else if (header[1].toInt() != 'S'.toInt()) bSuc =
                false else if (header[2].toInt() != 'T'.toInt()) bSuc = false
            return bSuc
        }

        /**
         * File layout: "KST", format version, compression mode (0 plain, 1 gzip),
         * xor mask, then the masked workbook data.
         */
        @Throws(FileNotFoundException::class)
        fun openKst(path: String): InputStream? {
            Logger.logVerbose("KstLoader", "openkst =$path")
            if (!isKstFile(path)) {
                XssLoader.setErrorLog("不是考试通题库文件")
                Logger.logError("KstLoader", "not a valid kst file : $path")
                return null
            }
            val file = File(path)
            val fileStream = FileInputStream(file)
            // The whole file is held in memory, because the unmasked copy below is built from this
            // buffer.
            val fileBuffer = ByteArray(fileStream.available())
            fileStream.read(fileBuffer)
            fileStream.close()
            // Byte 3 is the format version, and values above 1 are rejected.
            if (fileBuffer[3] > 1) {
                XssLoader.setErrorLog("软件版本不支持，请升级软件")
                Logger.logError("KstLoader", "openKst " + XssLoader.getErrorText())
                return null
            }
            val compressMode = fileBuffer[4].toInt()
            if (compressMode != 0 && compressMode != 1) {
                XssLoader.setErrorLog("题库格式不支持，请升级软件")
                Logger.logError("KstLoader", "openKst " + XssLoader.getErrorText())
                return null
            }
            // The header takes six bytes, so the payload starts at offset 6; a 106-byte file
            // yields 100 data bytes.
            val originLength = fileBuffer.size - 6
            val mask = fileBuffer[5].toInt()
            val data = ByteArray(originLength)
            for (i in 0 until originLength) {
                val value = fileBuffer[6 + i].toInt()
                // XOR on the widened int keeps the same low eight bits after toByte. For example,
                // 0x41 with mask 0x0F gives 0x4E, and applying the mask again restores 0x41.
                data[i] = value.xor(mask).toByte()
            }
            return if (compressMode == 0) {
                ByteArrayInputStream(data)
            } else {
                GZIPInputStream(ByteArrayInputStream(data))
            }
        }
    }
}
