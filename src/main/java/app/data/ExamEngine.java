/*
 * Keeps a single shared list of bank question indexes for one exam session, plus a cursor into
 * that list. setMode chooses how the list is built (sequential, random, wrong-only or per-type
 * quotas) and resets the cursor. The move methods walk the list. The positional getters turn a
 * list position into a bank index through order before asking ResourceManager for text, images,
 * answers or type. Results are written to ExamSettings2 by bank index, and a later wrong-only
 * build reads them back the same way.
 */
package app.data;

import android.graphics.Bitmap;
import android.util.Log;

import com.garvavia.edu.lltexam.engine.ExamType;
import com.garvavia.edu.lltexam.engine.xls.ChoiceType;

import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

public class ExamEngine {
    private static final String TAG = "ExamEngine";
    /**
     * Cursor into order. resetIndex sets it to -1 so the next moveNext lands on 0. After
     * removeCurrent it can sit one past the end.
     */
    private int index;
    /**
     * Bank question indexes in exam order. It is null when nothing is built, or when wrong-only
     * mode found no entries; the positional getters then return their empty values.
     */
    private int[] order;
    private int mode = 0;

    private static ExamEngine instance;

    private ExamEngine() {
    }

    /**
     * Creates the shared engine lazily. The method is synchronized so that two first callers
     * cannot each create an instance.
     */
    public static synchronized ExamEngine getInstance() {
        if (null == instance) {
            instance = new ExamEngine();
        }
        return instance;
    }

    // mode: 0 sequential, 1 random, 2 wrong answers only, 3 by question type
    private void build() {
        int size = ResourceManager.getInstance().getQuestionCount();
        switch (mode) {
            case 0:
                buildSequential(size);
                break;
            case 1:
                buildRandom(size);
                break;
            case 2:
                buildFromWrong();
                break;
            case 3:
                buildByType(size);
                break;
            // Unknown modes leave order and index as they were.
            default:
                break;
        }
    }

    private void buildSequential(int size) {
        order = new int[size];
        for (int i = 0; i < size; i++) {
            order[i] = i;
        }
        // Sequential mode resumes at the option index saved in ExamSettings2. A saved index past
        // the end, for example 120 with 100 questions, restarts at 0.
        index = ExamSettings2.getInstance().getOptionIndex();
        if (index >= order.length)
            index = 0;
        Log.i(TAG, "buildOrder index=" + index);
    }

    /**
     * Fills order with size distinct indexes. Each draw is checked against the accepted prefix; a
     * duplicate triggers a new draw and the scan restarts from 0, so the loop ends only when size
     * distinct values have been found.
     */
    private void buildRandom(int size) {
        order = new int[size];
        int count = 0;
        while (count < size) {
            int idx;
            // The first draw covers the whole bank with an exclusive upper bound. The redraw after
            // a duplicate is bounded by size(), which here is order.length.
            idx = ZipExtractor.randomInt(0, ResourceManager.getInstance().getQuestionCount());
            int j = 0;
            while (j < count) {
                if (order[j] == idx) {
                    idx = ZipExtractor.randomInt(0, size());
                    j = 0;
                } else {
                    j++;
                }
            }

            if (j == count) {
                order[count] = idx;
                count++;
            }
        }
    }

    /**
     * order is filled in a fixed type order: true/false, single,
     * multiple, normal, fill, QA. Each type takes min(requested, available) distinct random
     * questions. For example, asking for 5 true/false with 3 available takes 3.
     */
    private void buildByType(int size) {
        ExamSettings settings = ExamSettingsStore.INSTANCE.getCurrentSettings();
        int totalRequested = settings.getChoiceTF()
                + settings.getChoiceSingle()
                + settings.getChoiceMulti()
                + settings.getChoice()
                + settings.getFill()
                + settings.getQa();
        // With no per-type quotas set, the list falls back to random order with at most 100
        // questions.
        if (totalRequested == 0) {
            buildRandom(Math.min(size, 100));
            return;
        }
        ExamDataSource bank = ResourceManager.getInstance().getBank();
        // The array is sized for the full request, and pos counts the entries actually written.
        order = new int[totalRequested];
        int pos = 0;

        Vector<Integer> tfIdx = bank.listByType(ChoiceType.TrueFalse);
        if (tfIdx != null && !tfIdx.isEmpty()) {
            int n = settings.getChoiceTF();
            int cnt = Math.min(n, tfIdx.size());
            // Shuffling positions 0..n-1 and taking the first cnt gives cnt distinct random picks
            // of this type. For example, with 3 available and 2 requested, two of the three are
            // taken in random order.
            Vector<Integer> pick = shuffledIndices(tfIdx.size());
            for (int i = 0; i < cnt; i++) {
                order[pos++] = tfIdx.get(pick.get(i));
            }
        }

        Vector<Integer> singleIdx = bank.listByType(ChoiceType.SingleChoice);
        if (singleIdx != null && !singleIdx.isEmpty()) {
            int n = settings.getChoiceSingle();
            int cnt = Math.min(n, singleIdx.size());
            Vector<Integer> pick = shuffledIndices(singleIdx.size());
            for (int i = 0; i < cnt; i++) {
                order[pos++] = singleIdx.get(pick.get(i));
            }
        }

        Vector<Integer> multiIdx = bank.listByType(ChoiceType.MultipleChoice);
        if (multiIdx != null && !multiIdx.isEmpty()) {
            int n = settings.getChoiceMulti();
            int cnt = Math.min(n, multiIdx.size());
            Vector<Integer> pick = shuffledIndices(multiIdx.size());
            for (int i = 0; i < cnt; i++) {
                order[pos++] = multiIdx.get(pick.get(i));
            }
        }

        Vector<Integer> normalIdx = bank.listByType(ChoiceType.Normal);
        if (normalIdx != null && !normalIdx.isEmpty()) {
            int n = settings.getChoice();
            int cnt = Math.min(n, normalIdx.size());
            Vector<Integer> pick = shuffledIndices(normalIdx.size());
            for (int i = 0; i < cnt; i++) {
                order[pos++] = normalIdx.get(pick.get(i));
            }
        }

        // Fill and QA questions are listed by exam type, while the four groups above are listed by
        // choice type.
        Vector<Integer> fillIdx = bank.listByExamType(ExamType.FILL_BLANKS);
        if (fillIdx != null && !fillIdx.isEmpty()) {
            int n = settings.getFill();
            int cnt = Math.min(n, fillIdx.size());
            Vector<Integer> pick = shuffledIndices(fillIdx.size());
            for (int i = 0; i < cnt; i++) {
                order[pos++] = fillIdx.get(pick.get(i));
            }
        }

        Vector<Integer> qaIdx = bank.listByExamType(ExamType.QA);
        if (qaIdx != null && !qaIdx.isEmpty()) {
            int n = settings.getQa();
            int cnt = Math.min(n, qaIdx.size());
            Vector<Integer> pick = shuffledIndices(qaIdx.size());
            for (int i = 0; i < cnt; i++) {
                order[pos++] = qaIdx.get(pick.get(i));
            }
        }
        // A type with fewer questions than requested leaves the end unfilled; drop it.
        order = Arrays.copyOf(order, pos);
    }

    /**
     * Returns 0..size-1 in random order; size 0 gives an empty vector.
     */
    private Vector<Integer> shuffledIndices(int size) {
        Vector<Integer> vec = new Vector<>(size);
        for (int i = 0; i < size; i++) {
            vec.add(i);
        }
        Collections.shuffle(vec);
        return vec;
    }

    /**
     * Collects the bank indexes whose stored answer character is '0'. It counts them first so that
     * order can be sized exactly. For example, answers '1','0','1','0' with 4 questions give order
     * {1, 3}.
     */
    private void buildFromWrong() {
        // Cleared first, so a missing answer string or no matches leaves order null and size() at
        // 0.
        order = null;
        char[] answer = ExamSettings2.getInstance().getAnswers();
        if (null == answer) {
            return;
        }

        int size = ResourceManager.getInstance().getQuestionCount();

        int count = 0;
        // Scans only as far as both the answer string and the bank reach.
        for (int i = 0; i < answer.length && i < size; i++) {
            if (answer[i] == '0') {
                count++;
            }
        }

        if (count == 0) {
            return;
        }

        order = new int[count];
        int j = 0;
        for (int i = 0; i < answer.length && i < size; i++) {
            if (answer[i] == '0') {
                order[j++] = i;
            }
        }
    }

    /**
     * Advances the cursor. At the end the cursor stays on the last entry and the method returns
     * false, so a caller can loop while it returns true.
     */
    public boolean moveNext() {
        if (null == order) {
            return false;
        }

        index++;

        if (index >= order.length) {
            index = order.length - 1;
            return false;
        }

        return true;
    }

    /**
     * Steps back, clamping at 0 and returning false there. It works on the cursor alone and does
     * not consult order.
     */
    public boolean movePrevious() {
        index--;

        if (index < 0) {
            index = 0;
            return false;
        }

        return true;
    }

    /**
     * Drops the current entry by copying the others into a shorter array. index is left as it is,
     * so it then points at the following entry, or one past the end if the last entry was removed.
     */
    public void removeCurrent() {
        if (null == order || index >= order.length || index < 0) {
            return;
        }

        int[] newOrder = new int[order.length - 1];
        int k = 0;
        for (int i = 0; i < order.length; i++) {
            if (i != index) {
                newOrder[k++] = order[i];
            }
        }
        order = newOrder;
    }

    public void resetIndex() {
        index = -1;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Rebuilds order for the new mode. index is set to 0 before build, and only sequential mode
     * replaces it with a saved position.
     */
    public void setMode(int mode) {
        this.mode = mode;
        this.index = 0;
        build();
    }

    /**
     * True/false questions never need a check. Other questions do, unless they have three or more
     * options and the last option's text contains the fixed marker string. For example, four
     * options with the marker in the fourth return false.
     */
    public boolean isCheckRequired(int index) {
        if (isTrueFalseAt(index)) {
            return false;
        }

        boolean required = true;
        int typeCount = getOptionCount(index);
        if (typeCount >= 3) {
            String text = getOptionText(index, typeCount - 1);
            if (text != null && text.contains("以上")) {
                required = false;
            }
        }
        return required;
    }

    /**
     * Like the other positional getters, this maps the list position to a bank index through
     * order. It returns an empty value when order is null or the position is past the end.
     */
    public String getOptionText(int index, int optionIndex) {
        if (null == order || index >= order.length) {
            return "";
        }

        return ResourceManager.getInstance().getQuestionText(order[index], optionIndex);
    }

    public int getOptionCount(int index) {
        if (null == order || index >= order.length) {
            return 0;
        }

        return ResourceManager.getInstance().getOptionCount(order[index]);
    }

    public Bitmap getOptionImage(int index, int optionIndex) {
        if (null == order || index >= order.length) {
            return null;
        }

        ResourceManager rm = ResourceManager.getInstance();
        // Option images come from the bank's thumbnail lookup, while getQuestionImage uses its
        // full image lookup.
        return rm.bank.getThumbnail(order[index], optionIndex);
    }

    public Bitmap getQuestionImage(int index) {
        if (null == order || index >= order.length) {
            return null;
        }

        ResourceManager rm = ResourceManager.getInstance();
        return rm.bank.getImage(order[index]);
    }

    public int getIndex() {
        return index;
    }

    public int getMode() {
        return mode;
    }

    public Bitmap getBitmap(int index) {
        if (null == order || index >= order.length) {
            return null;
        }

        return ResourceManager.getInstance().getBitmap(order[index]);
    }

    public String getContent(int index) {
        if (null == order || index >= order.length) {
            return "";
        }

        return ResourceManager.getInstance().getOptionText(order[index]);
    }

    /**
     * @param index 从 0 开始
     */
    public int getCorrectAnswer(int index) {
        if (null == order || index >= order.length) {
            return 0;
        }

        return ResourceManager.getInstance().getCorrectAnswer(order[index]);
    }

    public String getExplanation(int index) {
        if (null == order || index >= order.length) {
            return "";
        }

        return ResourceManager.getInstance().getExplanation(order[index]);
    }

    public int size() {
        return (null == order) ? 0 : order.length;
    }

    public ExamType getType(int index) {
        if (null == order || index >= order.length) {
            // Positions out of range report CHOICE as the default type.
            return ExamType.CHOICE;
        }
        return ResourceManager.getInstance().getQuestionType(order[index]);
    }

    /**
     * False when order is null, and also false when index has run past the end after
     * removeCurrent.
     */
    public boolean isLast() {
        return (null != order && index == order.length - 1);
    }

    public boolean isCurrentTrueFalse() {
        return isTrueFalseAt(index);
    }

    /**
     * A question counts as true/false only if it has exactly two options and the first option's
     * text equals one of two fixed literals, ignoring case.
     */
    public boolean isTrueFalseAt(int listIndex) {
        if (getOptionCount(listIndex) != 2) {
            return false;
        }
        String first = getOptionText(listIndex, 0);
        return "对".equalsIgnoreCase(first) || "正确".equalsIgnoreCase(first);
    }

    /**
     * Marks every listed question as not correct in ExamSettings2, then drops the list, so size()
     * is 0 until setMode rebuilds it.
     */
    public void clearAnswers() {
        if (null == order) {
            return;
        }

        for (int i = 0; i < order.length; i++) {
            ExamSettings2.getInstance().setAnswer(order[i], false);
        }

        order = null;
    }

    /**
     * Stores the result under the bank index, not the list position, so buildFromWrong can later
     * read it by bank position. Positions out of range are ignored.
     */
    public void setChecked(int pos, boolean correct) {
        if (null != order && pos < order.length && pos >= 0) {
            ExamSettings2.getInstance().setAnswer(order[pos], correct);
        }
    }

    public void setCurrentChecked(boolean correct) {
        setChecked(index, correct);
    }
}
