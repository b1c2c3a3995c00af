package com.calnovo.epg.model;

/**
 * Colours ("#RRGGBB") and background image urls of the user-info tile, by VIP state and focus.
 */
public class EpgUserInfoStyle {
    public String nikeNameTextColor;
    public String tipsTextColor;
    public String buttonTextColor;
    public String campaignTextColor;
    public String campaignText;
    public String vipBackgroundNormal;
    public String vipBackgroundFocus;
    public String nonVipBackgroundNormal;
    public String nonVipBackgroundFocus;
    public String buttonBackgroundNormal;
    public String buttonBackgroundFocus;
    public String vipHeadBackground;
    public String nonVipHeadBackground;
}
