package cn.calnovo.karaoke.box.model.net;

/**
 * The whole server envelope {status, msg, data, payPopup}; status 1 is success. data and
 * payPopup are kept as JSON text, whatever their shape (fastjson reads an object or array into
 * a String field as its JSON text).
 */
public class KaraokeData {
    private int status;
    private String msg;
    private String data;
    private String payPopup;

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

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getPayPopup() {
        return payPopup;
    }

    public void setPayPopup(String payPopup) {
        this.payPopup = payPopup;
    }

    @Override
    public String toString() {
        return "KaraokeData{" +
                "status=" + status +
                ", msg='" + msg + '\'' +
                ", data='" + data + '\'' +
                '}';
    }
}
