package com.calnovo.epg.model;

/**
 * Child data of the "userInfo" tile.
 */
public class EpgUserInfo {
    public EpgUserInfoStyle userInfoStyle;
}
