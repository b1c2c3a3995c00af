/*
 * Envelope of status, msg and a DataBean with three batch-control values, each behind a getter and
 * setter. DataBean overrides toString to print all three, while the outer class keeps Object's
 * toString.
 */
package cn.calnovo.karaoke.box.model.net;

/**
 * Answer of log/collect: how many events the server took, the seconds to wait before the next
 * batch, and whether the device should drop what it still holds.
 */
public class KaraokeTrackResult {
    private int status;
    private String msg;
    private DataBean data;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {
        private int uploadCount;
        /**
         * A boxed Long, unlike the int and boolean beside it. A missing gap stays null, and
         * unboxing null into a long throws, so check it first.
         */
        private Long timeGap;
        /**
         * A primitive boolean, so a clean that was never set reads as false.
         */
        private boolean clean;

        public int getUploadCount() {
            return uploadCount;
        }

        public void setUploadCount(int uploadCount) {
            this.uploadCount = uploadCount;
        }

        public Long getTimeGap() {
            return timeGap;
        }

        public void setTimeGap(Long timeGap) {
            this.timeGap = timeGap;
        }

        public boolean isClean() {
            return clean;
        }

        public void setClean(boolean clean) {
            this.clean = clean;
        }

        @Override
        public String toString() {
            return "DataBean{" +
                    "uploadCount=" + uploadCount +
                    ", timeGap=" + timeGap +
                    ", clean=" + clean +
                    '}';
        }
    }
}
