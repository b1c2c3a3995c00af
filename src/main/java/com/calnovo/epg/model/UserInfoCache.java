/*
 * Holds the user-info tile's last login and VIP state, its focus flag and six background urls as
 * public fields. The full constructor and update assign the same eight values, while hasFocus is
 * set only by direct writes to the field.
 */
package com.calnovo.epg.model;

/**
 * What the user-info tile last showed: login/VIP state, focus and the background urls it picks
 * from, so a focus change can restyle it without the data.
 */
public class UserInfoCache {
    public boolean isLogin;
    public boolean isVip;
    /**
     * update never touches this flag, so a data refresh keeps the focus state last written here.
     */
    public boolean hasFocus;
    public String nonVipBackgroundNormal;
    public String vipBackgroundNormal;
    public String nonVipBackgroundFocus;
    public String vipBackgroundFocus;
    public String buttonBackgroundNormal;
    public String buttonBackgroundFocus;

    public UserInfoCache() {
    }

    public UserInfoCache(boolean isLogin, boolean isVip, String nonVipBackgroundNormal, String vipBackgroundNormal,
                         String nonVipBackgroundFocus, String vipBackgroundFocus, String buttonBackgroundNormal,
                         String buttonBackgroundFocus) {
        // Delegates to update so that construction and later refreshes fill the eight fields in
        // one place; hasFocus stays false until a caller sets it.
        update(isLogin, isVip, nonVipBackgroundNormal, vipBackgroundNormal, nonVipBackgroundFocus, vipBackgroundFocus,
                buttonBackgroundNormal, buttonBackgroundFocus);
    }

    public void update(boolean isLogin, boolean isVip, String nonVipBackgroundNormal, String vipBackgroundNormal,
                       String nonVipBackgroundFocus, String vipBackgroundFocus, String buttonBackgroundNormal,
                       String buttonBackgroundFocus) {
        this.isLogin = isLogin;
        this.isVip = isVip;
        this.nonVipBackgroundNormal = nonVipBackgroundNormal;
        this.vipBackgroundNormal = vipBackgroundNormal;
        this.nonVipBackgroundFocus = nonVipBackgroundFocus;
        this.vipBackgroundFocus = vipBackgroundFocus;
        this.buttonBackgroundNormal = buttonBackgroundNormal;
        this.buttonBackgroundFocus = buttonBackgroundFocus;
    }
}
