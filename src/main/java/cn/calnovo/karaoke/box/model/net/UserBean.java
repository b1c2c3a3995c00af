/*
 * Plain public fields filled from the user/info answer, with no accessors.
 */
package cn.calnovo.karaoke.box.model.net;

import java.util.List;

/**
 * Answer of user/info. vipStatus: -1 never VIP, 0 expired, 1 VIP.
 */
public class UserBean {
    public String uuid;
    public String nickName;
    public String headerImg;
    public String productName;
    /**
     * An answer without this field leaves it at 0, which reads as expired.
     */
    public int vipStatus;
    public long expireTime;
    public int daysOfVipExpired;
    public long registerTime;
    public List<String> scrollText;
    public int isFreeActivation;
    public boolean isTransferable;
    public boolean isRemind;
    public boolean isWxUserFactory;
    public ConfigBean.NumberLimit number_limit;
    /**
     * This has the same type as its holder, so it can nest further.
     */
    public UserBean latestUser;
}
