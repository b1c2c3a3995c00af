/*
 * Enumerates three sample-data states: no sample, fresh and stale.
 */
package com.albera.singdancerap.heartrate;

public enum HeartRateDataState {
    NO_SAMPLE,
    FRESH,
    STALE
}
