/*
 * Holds an exam's header fields read from the workbook; only author, title and version have
 * getters.
 */
package app.exam

data class ExamSummary(
    private var title: String,
    private var version: String,
    private var author: String,
    private var date: String,
    private var description: String
) {
    fun getAuthor(): String = author
    fun getTitle(): String = title
    fun getVersion(): String = version
}
