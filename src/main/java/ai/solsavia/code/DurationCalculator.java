/*
 * Converts millisecond durations to seconds as a Float, rounding to whole milliseconds first.
 */
package ai.solsavia.code;

import java.util.Locale;

/**
 * Java implementation for calculating time duration
 */
public class DurationCalculator {
    public static final Locale locale = Locale.CHINA;

    public static Float toSeconds(float milliseconds) {
        // For example, 1499.6 rounds to 1500, giving 1.5.
        return (float) (Math.round(milliseconds)) / 1000;
    }

    public static Float elapsedSeconds(long startTime, long endTime) {
        long elapsedMilliseconds = endTime - startTime;

        // A span where end precedes start gives 0; 1000 to 3250 gives 2.25.
        if (elapsedMilliseconds < 0) {
            return 0F;
        }

        Float result = 0.0F;

        try {
            result = toSeconds(elapsedMilliseconds);
        } catch (Exception e) {
        }

        return result;
    }
}
