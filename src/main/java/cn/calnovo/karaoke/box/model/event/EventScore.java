package cn.calnovo.karaoke.box.model.event;

/**
 * <p>
 * karaoke-score 的 开始，暂停 等事件
 */
public class EventScore {
    public static final int TYPE_START = 1;
    public static final int TYPE_PAUSE = 2;
    public static final int TYPE_RESUME = 3;
    public static final int TYPE_STOP = 4;
    public static final int TYPE_LINE_SCORE = 5;
    public static final int TYPE_WORD_SCORE = 6;
    public static final int TYPE_PITCH_UPDATE = 7;
    public static final int TYPE_PERFECT = 8;
    public static final int TYPE_AMAZING = 9;
    public static final int TYPE_PREPARE_ERROR = 10;
    public static final int TYPE_PERMISSION_DENIED = 11;
    public static final int TYPE_DEVICE_ERROR = 12;
    public static final int TYPE_FINISH = 13;
    /**
     * @see #TYPE_START
     * @see #TYPE_PAUSE
     * @see #TYPE_RESUME
     * @see #TYPE_STOP
     * @see #TYPE_LINE_SCORE
     * @see #TYPE_WORD_SCORE
     * @see #TYPE_PITCH_UPDATE
     * @see #TYPE_PERFECT
     * @see #TYPE_AMAZING
     */
    public int type;
    /**
     * {@link #TYPE_LINE_SCORE} 句得分
     */
    public double score;
    /**
     * {@link #TYPE_LINE_SCORE} 总分
     */
    public double totalScore;
    /**
     * {@link #TYPE_LINE_SCORE} 正确率
     */
    public double accuracy;
    /**
     * 是否正确
     */
    public boolean isCorrect;
    /**
     * 当前连击次数
     */
    public int combo;
    /**
     * 音高
     */
    public int pitch;

    /**
     * Sets only type. score, totalScore, accuracy, combo and pitch stay 0, and isCorrect stays
     * false.
     */
    public EventScore(int mType) {
        type = mType;
    }

    /**
     * Sets only type and pitch. The score fields stay 0.
     */
    public EventScore(int mType, int mPitch) {
        type = mType;
        pitch = mPitch;
    }

    /**
     * No constructor sets isCorrect or combo. Callers assign them directly.
     */
    public EventScore(int mType, double mScore, double mTotalScore, double mAccuracy) {
        type = mType;
        score = mScore;
        totalScore = mTotalScore;
        accuracy = mAccuracy;
    }
}
