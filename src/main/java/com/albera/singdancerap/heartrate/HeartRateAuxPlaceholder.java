/*
 * Empty public class with no members; the annotation suppresses unused warnings.
 */
package com.albera.singdancerap.heartrate;

@SuppressWarnings("unused")
public class HeartRateAuxPlaceholder {
}
