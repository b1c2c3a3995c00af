/*
 * Carries a song number with the score and combo count to be ranked.
 */
package cn.calnovo.karaoke.box.model.net.post;

public class ScoreRankRequest {
    private String songNo;
    private int combo;
    private double score;

    /**
     * Arguments come in the order score, combo, songNo, the reverse of the field declarations, so
     * callers must match this order.
     */
    public ScoreRankRequest(double score, int combo, String songNo) {
        this.score = score;
        this.combo = combo;
        this.songNo = songNo;
    }

    public int getCombo() {
        return combo;
    }

    public double getScore() {
        return score;
    }

    public String getSongNo() {
        return songNo;
    }

    public void setCombo(int combo) {
        this.combo = combo;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public void setSongNo(String songNo) {
        this.songNo = songNo;
    }
}
