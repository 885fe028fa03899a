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
     * Set by setOrientationEnabled; read by RequestBuilder on the send thread.
     */
    public volatile boolean enabled;

    /**
     * The last orientation: 0, 90, 180 or 270. Until the sensor reports, it follows the screen
     * configuration (landscape gives 90, anything else 0).
     */
    public volatile int orientation;

    /**
     * rate is a SensorManager delay constant, handed to OrientationEventListener.
     */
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
        // ORIENTATION_UNKNOWN: the device lies flat, so the last orientation is kept.
        if (degrees != ORIENTATION_UNKNOWN) {
            // Rounds to the nearest quarter turn. 30 gives 75/90 = 0, so 0; 100 gives 145/90 = 1,
            // so 90; 330 gives 375/90 = 4, and 4 % 4 = 0, so 0.
            this.orientation = (degrees + 45) / 90 % 4 * 90;
        }
    }

    public void setOrientationEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
