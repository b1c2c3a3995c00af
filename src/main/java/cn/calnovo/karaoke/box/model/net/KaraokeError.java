package cn.calnovo.karaoke.box.model.net;

/**
 * An error status from the server or the player, posted on the EventBus: -1 VIP needed,
 * 403/503/405/406/407 device refused, 4000 not registered, 4006 login needed, -100 play error.
 */
public class KaraokeError {
    private int status;
    private String errorMsg;
    private String showMsg;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getShowMsg() {
        return showMsg;
    }

    public void setShowMsg(String showMsg) {
        this.showMsg = showMsg;
    }

    @Override
    public String toString() {
        return "KaraokeError{" +
                "status=" + status +
                ", errorMsg='" + errorMsg + '\'' +
                ", showMsg='" + showMsg + '\'' +
                '}';
    }
}
