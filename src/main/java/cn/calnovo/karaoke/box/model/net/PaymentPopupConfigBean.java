/*
 * Response model for a payment popup configuration, mapped by fastjson through @JSONField names.
 * The envelope holds data, msg and status, and isSuccess treats only a non-null status equal to 1
 * as success. Data carries time strings, week-day integers, trigger, active and countdown ints, an
 * image, activity Dates and a product, and getProductId prefers the product's id over its own.
 */
package cn.calnovo.karaoke.box.model.net;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class PaymentPopupConfigBean implements Serializable {
    @JSONField(name = "data")
    private Data data;
    @JSONField(name = "msg")
    private String msg;
    @JSONField(name = "status")
    private Integer status;

    public Data getData() {
        return data;
    }

    public String getMsg() {
        return msg;
    }

    public Integer getStatus() {
        return status;
    }

    /**
     * status is an Integer, so the null check must come first; unboxing null in status == 1 would
     * throw a NullPointerException. Examples: null gives false, 0 gives false, 1 gives true.
     */
    public boolean isSuccess() {
        return status != null && status == 1;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public static class Data implements Serializable {
        @JSONField(name = "description")
        private String description;
        @JSONField(name = "startTime")
        private String startTime;
        @JSONField(name = "endTime")
        private String endTime;
        @JSONField(name = "weekDays")
        private List<Integer> weekDays;
        @JSONField(name = "triggerTimes")
        private int triggerTimes;
        @JSONField(name = "activeTime")
        private int activeTime;
        @JSONField(name = "countDown")
        private int countDown;
        @JSONField(name = "img")
        private String img;
        /**
         * Begin and end are Date objects converted by fastjson, while startTime and endTime stay
         * raw strings; nothing here compares the two pairs.
         */
        @JSONField(name = "activityBeginTime")
        private Date activityBeginTime;
        @JSONField(name = "activityEndTime")
        private Date activityEndTime;
        /**
         * Reuses PaymentBean.ProductsBean, so popup and payment-list products share one type and
         * its Serializable contract.
         */
        @JSONField(name = "product")
        private PaymentBean.ProductsBean product;
        @JSONField(name = "productId")
        private String productId;

        public int getActiveTime() {
            return activeTime;
        }

        public Date getActivityBeginTime() {
            return activityBeginTime;
        }

        public Date getActivityEndTime() {
            return activityEndTime;
        }

        public int getCountDown() {
            return countDown;
        }

        public String getDescription() {
            return description;
        }

        public String getEndTime() {
            return endTime;
        }

        public String getImg() {
            return img;
        }

        public PaymentBean.ProductsBean getProduct() {
            return product;
        }

        /**
         * Falls back to the top-level productId only when product is null or its productid is null
         * or empty. For example, productid "A" with productId "B" gives "A", and productid "" with
         * productId "B" gives "B". The fallback itself may be null.
         */
        public String getProductId() {
            if (product != null && product.getProductid() != null && product.getProductid().length() > 0) {
                return product.getProductid();
            }
            return productId;
        }

        public String getStartTime() {
            return startTime;
        }

        public int getTriggerTimes() {
            return triggerTimes;
        }

        public List<Integer> getWeekDays() {
            return weekDays;
        }

        public void setActiveTime(int activeTime) {
            this.activeTime = activeTime;
        }

        public void setActivityBeginTime(Date activityBeginTime) {
            this.activityBeginTime = activityBeginTime;
        }

        public void setActivityEndTime(Date activityEndTime) {
            this.activityEndTime = activityEndTime;
        }

        public void setCountDown(int countDown) {
            this.countDown = countDown;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        public void setImg(String img) {
            this.img = img;
        }

        public void setProduct(PaymentBean.ProductsBean product) {
            this.product = product;
        }

        /**
         * Has no effect on getProductId while product carries a non-empty productid.
         */
        public void setProductId(String productId) {
            this.productId = productId;
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }

        public void setTriggerTimes(int triggerTimes) {
            this.triggerTimes = triggerTimes;
        }

        public void setWeekDays(List<Integer> weekDays) {
            this.weekDays = weekDays;
        }
    }

}
