/*
 * A paged filter for workout records that renders itself as a URL query string.
 */
package com.albera.singdancerap.heartrate

data class SportRecordListQuery(
    val page: Int = 1,
    val size: Int = 20,
    val startDate: String? = null,
    val endDate: String? = null,
    val sort: SportRecordSort = SportRecordSort.TIME_DESC
) {
    /**
     * A page or size below 1 is sent as 1; for example, page 0 becomes page=1.
     */
    fun toQueryString(): String {
        val params = mutableListOf(
            "page=${page.coerceAtLeast(1)}",
            "size=${size.coerceAtLeast(1)}"
        )
        // Null or blank dates are left out.
        startDate?.takeIf { value -> value.isNotBlank() }?.let { value -> params += "start_date=$value" }
        endDate?.takeIf { value -> value.isNotBlank() }?.let { value -> params += "end_date=$value" }
        // The default descending-time sort is omitted, so a default query gives "page=1&size=20".
        if (sort != SportRecordSort.TIME_DESC) {
            params += "sort=${sort.apiValue}"
        }
        return params.joinToString(separator = "&")
    }
}
