/*
 * Envelope of status, msg and a nested Data holding one qrcode string, each behind a getter and
 * setter. getData() returns null when data was never set, so check it before calling getQrcode().
 */
package cn.calnovo.karaoke.box.model.net;

/**
 * Answer of user/score/fitness/bind/qrcode.
 */
public class FitnessBindQrcodeEnvelope {
    private int status;
    private String msg;
    private Data data;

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

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        private String qrcode;

        public String getQrcode() {
            return qrcode;
        }

        public void setQrcode(String qrcode) {
            this.qrcode = qrcode;
        }
    }
}
