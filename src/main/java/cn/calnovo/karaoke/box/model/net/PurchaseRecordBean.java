package cn.calnovo.karaoke.box.model.net;

import java.util.List;

/**
 * One page of the purchase records; type 1 is a purchase, others a gift.
 */
public class PurchaseRecordBean {
    public boolean firstPage;
    public boolean lastPage;
    public int totalCount;
    public List<Result> result;

    public static class Result {
        public String productName;
        public String createTime;
        public String account;
        public String orderNo;
        public String vipDeadline;
        public int type;
    }
}
