package cn.calnovo.karaoke.box.model.event;

/**
 * User info shown on the home user tile.
 */
public class EventEpgUserInfo {
    public boolean isLogin;
    public boolean isVip;
    public String vipTime;
    public String nickName;
    public String vipTips;
    public String actionButtonText;
    public String headImg;
}
