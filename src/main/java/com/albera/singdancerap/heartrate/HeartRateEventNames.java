/*
 * Collects the names of heart-rate analytics events as string constants, covering scanning, device
 * connection, monitoring, live updates, calorie display, sport records and errors.
 */
package com.albera.singdancerap.heartrate;

public final class HeartRateEventNames {
    /**
     * The values are static final Strings, so callers get them inlined at compile time and must be
     * recompiled if one changes.
     */
    public static final HeartRateEventNames INSTANCE = new HeartRateEventNames();
    /**
     * Every value starts with heart_rate_; most repeat the constant name in lower case, but
     * MONITOR_TOGGLE_CLICK maps to heart_rate_toggle_click without the monitor part.
     */
    public static final String CALCULATION_ERROR = "heart_rate_calculation_error";
    public static final String CALORIE_DETAIL_CLICK = "heart_rate_calorie_detail_click";
    public static final String CALORIE_SHARE_CLICK = "heart_rate_calorie_share_click";
    public static final String CALORIE_SHOW = "heart_rate_calorie_show";
    public static final String DEVICE_CONNECT_FAILED = "heart_rate_device_connect_failed";
    public static final String DEVICE_CONNECT_START = "heart_rate_device_connect_start";
    public static final String DEVICE_CONNECT_SUCCESS = "heart_rate_device_connect_success";
    public static final String HEART_RATE_UPDATE = "heart_rate_update";
    public static final String MONITOR_START = "heart_rate_monitor_start";
    public static final String MONITOR_STOP = "heart_rate_monitor_stop";
    public static final String MONITOR_TOGGLE_CLICK = "heart_rate_toggle_click";
    public static final String RECORD_DETAIL_VIEW = "heart_rate_record_detail_view";
    public static final String RECORD_ENTRY_CLICK = "heart_rate_record_entry_click";
    public static final String RECORD_FILTER = "heart_rate_record_filter";
    public static final String RECORD_LIST_VIEW = "heart_rate_record_list_view";
    public static final String RECORD_SHARE = "heart_rate_record_share";
    public static final String RECORD_URI_CREATED = "heart_rate_record_uri_created";
    public static final String SCAN_START = "heart_rate_scan_start";
    public static final String SCAN_STOP = "heart_rate_scan_stop";
    public static final String SONG_RESULT = "heart_rate_song_result";
    public static final String TRANSPORT_ERROR = "heart_rate_transport_error";

    /**
     * With this constructor private, INSTANCE is the only instance of this class.
     */
    private HeartRateEventNames() {
    }
}
