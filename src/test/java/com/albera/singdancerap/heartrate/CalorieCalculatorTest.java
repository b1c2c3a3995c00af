/*
 * Checks the calorie results for one profile (age 30, male, weight 70). A measured average of 140
 * over a duration of 10.0 gives 466 and marks the rate as used. An average of 0 falls back to 120
 * and gives 399 with the flag cleared. A song of duration 0.4 earns nothing.
 */
package com.albera.singdancerap.heartrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: calories of a song, from the singer's average heart rate or, without one, from the 120 bpm estimate. */
public class CalorieCalculatorTest {
    private final CalorieCalculator calculator = new CalorieCalculator();
    private final CalorieCalculator.UserProfile adult =
            new CalorieCalculator.UserProfile(30, CalorieCalculator.Gender.MALE, 70);

    @Test
    public void usesTheMeasuredRateAndFallsBackTo120Bpm() {
        CalorieCalculator.RequirementCalorieResult measured =
                calculator.calculateRequirementCalories(140, 10.0, adult);
        assertEquals(466, measured.getCalories());
        assertTrue(measured.getUsedHeartRate());

        CalorieCalculator.RequirementCalorieResult estimated =
                calculator.calculateRequirementCalories(0, 10.0, adult);
        // A rate of 0 counts as no measurement, and the assumed 120 gives fewer calories than the
        // measured 140 (399 against 466).
        assertEquals(399, estimated.getCalories());
        // The result reports the rate that was actually used for the estimate, here the fallback,
        // not the 0 that was passed in.
        assertEquals(120, estimated.getAverageHeartRate());
        assertFalse(estimated.getUsedHeartRate());
    }

    @Test
    public void aSongUnderHalfAMinuteEarnsNothing() {
        // A duration of 0.4 is below the minimum named by the test, so the count is 0 even at 150.
        assertEquals(0, calculator.calculateSongCalories(new CalorieCalculator.SongProfile(), 0.4, 150).getCalories());
    }
}
