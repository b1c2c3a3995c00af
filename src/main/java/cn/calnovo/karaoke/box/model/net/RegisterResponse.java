/*
 * Holds the fields of the device/register answer, which are read and written only through their
 * getters and setters.
 */
package cn.calnovo.karaoke.box.model.net;

/**
 * Answer of device/register.
 */
public class RegisterResponse {
    private String sn;
    private String tid;
    /**
     * This field is boxed, so it is null when the answer leaves it out, and unboxing it directly
     * then throws.
     */
    private Boolean needTencentPush;

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public Boolean getNeedTencentPush() {
        return needTencentPush;
    }

    public void setNeedTencentPush(Boolean needTencentPush) {
        this.needTencentPush = needTencentPush;
    }
}
