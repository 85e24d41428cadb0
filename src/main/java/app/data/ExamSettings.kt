/*
 * Holds one library's count per question kind, keyed by examId. toString labels the output
 * ExamTypeSettings instead of the class name.
 */
package app.data

data class ExamSettings(
    var examId: String?,
    var choiceTF: Int,
    var choiceSingle: Int,
    var choiceMulti: Int,
    var choice: Int,
    var fill: Int,
    var qa: Int
) {
    override fun toString(): String {
        return "ExamTypeSettings(examId=$examId, " +
                "choiceTF=$choiceTF, " +
                "choiceSingle=$choiceSingle, " +
                "choiceMulti=$choiceMulti, " +
                "choice=$choice, " +
                "fill=$fill, " +
                "qa=$qa)"
    }
}
