package app.data;

/**
 * 记分类
 *
 */
public class ScoreCounter {
    private int correct = 0;
    private int wrong = 0;

    private static final ScoreCounter instance = new ScoreCounter();

    
    /**
     * Gets the single instance of ScoreCounter.
     * 
     * @return single instance of ScoreCounter
     */
    public static synchronized ScoreCounter getInstance() {
        return instance;
    }

    
    /**
     * @return int 返回类型
     */
    public int getCorrect() {
        return correct;
    }

    
    /**
     * @return int 返回类型
     */
    public int getPercent() {
        // With no answers yet the percentage is 0, which avoids a division by zero.
        if (correct == 0 && wrong == 0) {
            return 0;
        }

        // Integer division truncates, so 2 correct out of 3 gives 66, not 67.
        int end = correct * 100 / (correct + wrong);
        return end;
    }

    
    /**
     * @return int 返回类型
     */
    public int getWrong() {
        return wrong;
    }

    public void reset() {
        correct = 0;
        wrong = 0;
    }

    public void incrementCorrect() {
        correct++;
    }

    public void incrementWrong() {
        wrong++;
    }
}
