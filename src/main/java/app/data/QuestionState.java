/*
 * Package-private record for one question; starts unanswered, score 0, no choices, selection -1,
 * type CHOICE.
 */
package app.data;

import com.garvavia.edu.lltexam.engine.ExamType;

class QuestionState {
    boolean answered = false;
    int score = 0;
    int[] choices = null;
    int wrongCount = 0;
    int selectedIndex = -1;
    ExamType type = ExamType.CHOICE;
}
