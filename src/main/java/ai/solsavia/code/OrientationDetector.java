package ai.solsavia.code;

import android.content.Context;
import android.content.res.Configuration;
import android.view.OrientationEventListener;

/**
 * Follows the device orientation from the sensor and keeps it as 0, 90, 180 or 270 degrees, which
 * RequestBuilder reports as "sco" (portrait or landscape) while enabled is true.
 */
public class OrientationDetector extends OrientationEventListener {

    /**
     * A new quarter is taken only within this many degrees of its centre, so a device held near a
     * diagonal does not flip between two values.
     */
    private static final int SNAP_TOLERANCE = 30;

    /**
     * Set by setOrientationEnabled; read by RequestBuilder on the send thread.
     */
    public volatile boolean enabled;

    /**
     * The last orientation: 0, 90, 180 or 270. Until the sensor reports, it follows the screen
     * configuration (landscape gives 90, anything else 0).
     */
    public volatile int orientation;

    public OrientationDetector(Context context, int rate) {
        super(context, rate);
        try {
            Configuration configuration = context.getResources().getConfiguration();
            this.orientation = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? 90 : 0;
        } catch (Exception e) {
            this.orientation = 0;
        }
    }

    @Override
    public void onOrientationChanged(int degrees) {
        if (degrees == ORIENTATION_UNKNOWN) {
            // The device lies flat, so the last orientation is kept.
            return;
        }
        int normalized = ((degrees % 360) + 360) % 360;
        int nearest = ((normalized + 45) / 90) % 4 * 90;
        int distance = Math.abs(normalized - nearest);
        if (distance > 180) {
            distance = 360 - distance;
        }
        if (distance <= SNAP_TOLERANCE) {
            this.orientation = nearest;
        }
    }

    public void setOrientationEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
