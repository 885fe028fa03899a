/*
 * Captures elapsedRealtime at construction as a monotonic starting point.
 */
package ai.solsavia.code;

import android.os.SystemClock;

public class AdjustTimestamp {
    public final long startTime;

    public AdjustTimestamp() {
        startTime = SystemClock.elapsedRealtime();
    }
}
