/*
 * Holds one page of singers and a flag that tells whether more pages follow; SingerDetailPresenter
 * keeps the last such page and hands its list to the view.
 */
package cn.calnovo.karaoke.box.model.net;

import java.util.List;

/**
 * One page of singers.
 */
public class SingerDetailBean {
    /**
     * SingerDetailPresenter treats a null list as an empty answer and reports an error. Otherwise
     * it adds the list's size to its running count, so pages of 20 and then 7 give totals of 20
     * and 27.
     */
    private List<SingerBean> result;
    /**
     * This is a primitive, so it reads false when the answer omits it.
     */
    private boolean lastPage;

    public List<SingerBean> getResult() {
        return result;
    }

    public void setResult(List<SingerBean> result) {
        this.result = result;
    }

    public boolean isLastPage() {
        return lastPage;
    }

    public void setLastPage(boolean lastPage) {
        this.lastPage = lastPage;
    }

    public static class SingerBean {
        private String id;
        private String image;
        private String nameNorm;
        private String ns;
        private String ottPic;
        private String type;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public String getNameNorm() {
            return nameNorm;
        }

        public void setNameNorm(String nameNorm) {
            this.nameNorm = nameNorm;
        }

        public String getNs() {
            return ns;
        }

        public void setNs(String ns) {
            this.ns = ns;
        }

        public String getOttPic() {
            return ottPic;
        }

        public void setOttPic(String ottPic) {
            this.ottPic = ottPic;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
