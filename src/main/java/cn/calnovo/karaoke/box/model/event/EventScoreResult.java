/*
 * Final scoring result of one sung song. The constructor maps mCount to sentenceCount and mSong to
 * songNo, storing every argument unchanged.
 */
package cn.calnovo.karaoke.box.model.event;

/**
 * <p>
 * karaoke-score 的得分结果参数
 */
public class EventScoreResult {
    /**
     * 总分
     */
    public double totalScore;
    /**
     * 最大连击次数
     */
    public int maxCombo;
    /**
     * 完成演唱的片段数
     */
    public int sentenceCount;
    /**
     * 评分等级
     */
    public String grade;
    /**
     * 歌曲代码
     */
    public String songNo;

    public EventScoreResult(double mTotalScore, int mMaxCombo, int mCount, String mGrade, String mSong) {
        totalScore = mTotalScore;
        maxCombo = mMaxCombo;
        sentenceCount = mCount;
        grade = mGrade;
        songNo = mSong;
    }
}
