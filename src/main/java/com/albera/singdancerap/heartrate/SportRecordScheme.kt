/*
 * Builds a record deep-link string by appending the record id to a fixed prefix.
 */
package com.albera.singdancerap.heartrate

object SportRecordScheme {
    private const val SCHEME_PREFIX = "kg-sport://record/"

    fun buildRecordUri(recordId: String): String {
        return "$SCHEME_PREFIX$recordId"
    }
}
