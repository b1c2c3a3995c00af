package com.calnovo.epg.model.target;

/**
 * Opens a page of the app by its page code.
 */
public class TargetPageOpen {
    private String pageCode;

    public String getPageCode() {
        return pageCode;
    }

    public void setPageCode(String pageCode) {
        this.pageCode = pageCode;
    }
}
