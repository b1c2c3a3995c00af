/*
 * Holds a uuid and a payCodeUrl through getters and setters. toString prints both in single
 * quotes, so a null value appears as 'null' in logs.
 */
package cn.calnovo.karaoke.box.model.net;

public class PayQrBean {
    private String uuid;
    private String payCodeUrl;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getPayCodeUrl() {
        return payCodeUrl;
    }

    public void setPayCodeUrl(String payCodeUrl) {
        this.payCodeUrl = payCodeUrl;
    }

    @Override
    public String toString() {
        return "PayQrBean{" +
                "uuid='" + uuid + '\'' +
                ", payCodeUrl='" + payCodeUrl + '\'' +
                '}';
    }
}
