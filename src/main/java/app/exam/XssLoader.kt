/*
 * Declares the loader contract (load a path, then read the summary and questions) and a companion
 * of shared workbook helpers. errorLog is one process-wide string. openSummary resets it, readCell
 * and readSummary append to it, and other loaders set it directly, so getErrorLog returns whatever
 * accumulated since the last reset. readSummary reads the first sheet's header rows into an
 * ExamSummary, using readCell to turn each evaluated cell into text.
 */
package app.exam

import app.util.NumberFormatter
import com.garvavia.edu.lltexam.utils.Logger
import java.io.FileNotFoundException
import java.io.InputStream
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Vector
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.DateUtil
import org.apache.poi.ss.usermodel.FormulaEvaluator
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.xssf.usermodel.XSSFWorkbook

interface XssLoader {

    fun getSummary(): ExamSummary?
    fun getQuestions(): Vector<Question>
    @Throws(FileNotFoundException::class)
    fun loadExam(path: String): Boolean

    companion object Helper {
        internal var errorLog: String = ""
        fun openSummary(stream: InputStream): ExamSummary? {
            // Only this call and setErrorLog clear the log; readCell appends, so errors from
            // repeated cell reads build up until the next reset.
            errorLog = ""
            try {
                val wb = XSSFWorkbook(stream)
                return readSummary(wb)
            } catch (e: Exception) {
                Logger.logError("XSSLoader", e.toString())
                e.printStackTrace()
                errorLog += e.message
            }
            return null
        }


        /**
         * Returns a cell's evaluated value as text; a missing row or cell, a null result or an error
         * gives an empty string, and errors are appended to errorLog.
         */
        fun readCell(row: Row?, column: Int, evaluator: FormulaEvaluator): String {
            var value = ""
            try {

                val cell = row?.getCell(column)

                if (null == cell) {
                    return value
                }

                // Formulas are evaluated so that the computed value is returned rather than the
                // formula text.
                val cellValue = evaluator.evaluate(cell)
                if (null == cellValue) {
                    return value
                }
                // Other result types, such as blank or error, leave the value empty.
                when (cellValue.cellType) {
                    Cell.CELL_TYPE_BOOLEAN -> {
                        value += cellValue.booleanValue
                    }

                    Cell.CELL_TYPE_NUMERIC -> {
                        val numValue = cellValue.numberValue
                        if (DateUtil.isCellDateFormatted(cell)) {
                            val numericFormat: java.text.Format =
                                    SimpleDateFormat("dd/MM/yy", Locale.CHINA)
                            value += numericFormat.format(DateUtil.getJavaDate(cellValue.numberValue))
                        } else {
                            val format = cell.cellStyle.dataFormatString
                            // A percent-formatted cell goes through formatPercent, so 0.125 with
                            // "0.0%" becomes "12.5%". Other numbers are appended as Double text,
                            // so 12 becomes "12.0" and is trimmed below to "12".
                            value += if (format == null) numValue else if (format.contains("%")) {
                                formatPercent(numValue, format)
                            } else {
                                numValue
                            }
                        }
                    }

                    Cell.CELL_TYPE_STRING -> {
                        value += cellValue.stringValue
                    }
                }

                // whole numbers are rendered as "12.0"; drop the ".0"
                if (value.endsWith(".0")) {
                    // Only the trailing ".0" goes, so "1.0.0" becomes "1.0".
                    value = value.removeSuffix(".0")
                }
            } catch (e: Exception) {
                Logger.logError("XSSLoader", e.toString())
                e.printStackTrace()
                errorLog += e.message
            }
            // A result of "null" is treated as empty; this also covers a null string value, which
            // += appends as the text "null".
            if (value == "null") {
                value = ""
            }
            return value
        }

        /**
         * The number of decimals follows the format. With "0.00%" the part from "." to "%" is
         * ".00", which has length 3, so two zeros give "#.00". A value of 0.1234 becomes 12.34 and
         * then "12.34%". A value of 0.001234 formats as ".12", which gets a leading "0" and
         * becomes "0.12%".
         */
        private fun formatPercent(value: Double, format: String): String {
            var newFormat = ""
            if (format.indexOf(".") != -1) {
                // keep as many decimals as the cell's percent format has
                newFormat = format.substring(format.indexOf("."), format.indexOf("%"))
                val priBit = newFormat.length
                newFormat = "#."
                for (i in 1..priBit - 1) {
                    newFormat += "0"
                }
                val df = DecimalFormat(newFormat)
                newFormat = df.format(value * 100) + "%"
                if (newFormat.startsWith(".")) {
                    newFormat = "0$newFormat"
                }
            } else {
                newFormat = NumberFormatter.format(value * 100) + "%"
            }
            return newFormat
        }

        fun getErrorLog(): String {
            return errorLog
        }

        fun setErrorLog(errorLog: String) {
            this.errorLog = errorLog
        }

        /**
         * Returns the same string as getErrorLog.
         */
        fun getErrorText(): String {
            return errorLog
        }

        /**
         * Reads a fixed layout from the first sheet. Row 0 holds a marker text in column 0, the
         * title in column 1 and the description in column 3. Rows 1 to 3 hold the version, author
         * and date in column 1.
         */
        fun readSummary(wb: XSSFWorkbook): ExamSummary? {
            Logger.logVerbose("IXssLoader", "loadSummary")
            val sheet = wb.getSheetAt(0) ?: return null
            val evaluator = wb.creationHelper.createFormulaEvaluator()
            var row = sheet.getRow(0)
            var value = readCell(row, 0, evaluator)
            // When the marker text differs, the value found is appended to errorLog and no summary
            // is built.
            if (value != "题库名称") {
                errorLog += "题库名称有误：$value"
                return null
            }
            value = readCell(row, 3, evaluator)
            val desc = value
            value = readCell(row, 1, evaluator)
            val title = value

            row = sheet.getRow(1)
            value = readCell(row, 1, evaluator)
            val version = value

            row = sheet.getRow(2)
            value = readCell(row, 1, evaluator)
            var author = value

            row = sheet.getRow(3)
            value = readCell(row, 1, evaluator)
            val date = value

            // A blank author falls back to the workbook's core-properties creator, or to an empty
            // string when that is absent.
            if (author.isBlank()) {
                author = wb.properties.coreProperties.creator ?: ""
            }
            return ExamSummary(title, version, author, date, desc)
        }
    }
}
