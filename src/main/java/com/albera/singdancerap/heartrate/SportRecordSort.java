/*
 * Three sort orders for records, each carrying its string API value.
 */
package com.albera.singdancerap.heartrate;

public enum SportRecordSort {
    TIME_DESC("time_desc"),
    CALORIES_DESC("calories_desc"),
    CALORIES_ASC("calories_asc");

    /**
     * Lower-case key that getApiValue returns, for example CALORIES_ASC gives calories_asc.
     */
    private final String apiValue;

    SportRecordSort(String apiValue) {
        this.apiValue = apiValue;
    }

    public final String getApiValue() {
        return apiValue;
    }
}
