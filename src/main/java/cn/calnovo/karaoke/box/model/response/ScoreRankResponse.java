/*
 * Carries a score ranking: the current user's rank and a list of top entries, each with nickname,
 * avatar address, total score and highest combo, stored as received with plain getters and setters
 * and no checks.
 */
package cn.calnovo.karaoke.box.model.response;

import java.util.List;

public class ScoreRankResponse {
    private int userRank;//用户排名
    /**
     * May be null when the server sends no list; the getter returns this same list object.
     */
    private List<RankItem> topUsers;//TOP N List
    public int getUserRank() {
        return userRank;
    }

    public List<RankItem> getTopUsers() {
        return topUsers;
    }

    public void setUserRank(int userRank) {
        this.userRank = userRank;
    }

    public void setTopUsers(List<RankItem> topUsers) {
        this.topUsers = topUsers;
    }

    public static class RankItem {
        private String nickname;//用户昵称
        private String headUrl;//头像地址
        /**
         * A double total score, so fractional scores are kept as received.
         */
        private double score;//评分总成绩
        private int maxCombo;//连击数

        public String getHeadUrl() {
            return headUrl;
        }

        public int getMaxCombo() {
            return maxCombo;
        }

        public String getNickname() {
            return nickname;
        }

        public double getScore() {
            return score;
        }

        public void setHeadUrl(String headUrl) {
            this.headUrl = headUrl;
        }

        public void setMaxCombo(int maxCombo) {
            this.maxCombo = maxCombo;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public void setScore(double score) {
            this.score = score;
        }
    }
}
