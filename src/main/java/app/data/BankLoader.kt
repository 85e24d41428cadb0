/*
 * Turns a library record's numeric type into its exam data source. Type 0 gives ClassicExamLib, 1
 * gives XlsxExamLib and 2 gives XlsExamLib; any other value is logged and yields null.
 */
package app.data

import com.garvavia.edu.lltexam.utils.Logger

abstract class BankLoader {
    companion object ExamLibFactory {
        fun create(libUnit: LibraryInfo): ExamDataSource? {
            Logger.logInfo("ExamLibBuilder", "createExamLib libUnit=$libUnit")

            val type = libUnit.type.toInt()
            return when (type) {
                0 -> ClassicExamLib(libUnit)

                1 -> XlsxExamLib(libUnit)

                2 -> XlsExamLib(libUnit)

                else -> {
                    Logger.logInfo("ExamLibBuilder", "createExamLib wrong lib type")
                    return null
                }
            }
        }
    }
}
