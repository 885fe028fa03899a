/*
 * Holds one shared, mutable referrer screen URL, empty until assigned.
 */
package ai.solsavia.code;

public class ReferrerHolder {
    public static String mReferrerScreenUrl = "";
}
