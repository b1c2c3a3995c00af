package cn.calnovo.karaoke.box.model.net;

/**
 * Answer of pay/mixQrcode: a QR that logs in and pays at once.
 */
public class LoginPayResult {
    private int status;
    private String msg;
    private LoginPayBean data;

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

    public LoginPayBean getData() {
        return data;
    }

    public void setData(LoginPayBean data) {
        this.data = data;
    }

    public static class LoginPayBean {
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

        /**
         * The pay URL with the page the QR is shown on added as the pageCode query parameter.
         */
        public String getPayCodeUrlWithPageCode(String pageCode) {
            if (payCodeUrl == null || payCodeUrl.isEmpty() || pageCode == null || pageCode.isEmpty()) {
                return payCodeUrl;
            }
            return payCodeUrl + (payCodeUrl.contains("?") ? "&" : "?") + "pageCode=" + pageCode;
        }
    }
}
