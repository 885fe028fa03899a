/*
 * Two static strings shared process-wide, with no logic.
 */
package ai.solsavia.code;

public class AdjustSettings {
    public static String sharedValue;
    public static String sharedValue2;
}
