/*
 * Adds an accelerometer to the shadow sensor manager, toggles screen-orientation tracking and
 * fakes gravity readings. After each step it takes the marker returned by host.settle() and uses
 * it to find the upload that carried it. Uploads made while tracking is on must carry sco, 1 when
 * upright and 2 when turned on its side. Uploads made while tracking is off must not have the
 * field.
 */
package ai.solsavia.sdk.autotrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import ai.solsavia.sdk.AppHost;
import ai.solsavia.sdk.EmSdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class OrientationTest {

    @Test
    public void uploadsCarryScreenOrientationWhileEnabled() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Added before start so the sensor is present from the beginning.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        AppHost host = new AppHost().prepare().start();
        String off = host.settle();
        EmSdk.enableTrackScreenOrientation(true);
        // No sensor event has been sent yet, and this upload must already report 1.
        String portrait = host.settle();
        gravity(sensors, 9.8f, 0f); // the device is turned on its side
        String landscape = host.settle();
        gravity(sensors, 0f, 9.8f); // upright again
        String upright = host.settle();
        EmSdk.enableTrackScreenOrientation(false);
        String offAgain = host.settle();

        List<JSONObject> uploads = host.collector.uploads();
        assertFalse(upload(uploads, off).has("sco"));
        assertEquals(1, upload(uploads, portrait).getInt("sco"));
        assertEquals(2, upload(uploads, landscape).getInt("sco"));
        assertEquals(1, upload(uploads, upright).getInt("sco"));
        assertFalse(upload(uploads, offAgain).has("sco"));
    }

    private static void gravity(SensorManager sensors, float x, float y) {
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Delivers one reading to the listeners on the sensor manager: gravity along x means on
        // its side, along y means upright.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {x, y, 0f}).build());
    }

    /** The upload that carried the marker. */
    private static JSONObject upload(List<JSONObject> uploads, String mark) {
        for (JSONObject upload : uploads) {
            // The marker is matched with its quotes so it is found only as a whole JSON string,
            // not inside a longer one.
            if (upload.toString().contains("\"" + mark + "\"")) {
                return upload;
            }
        }
        // No upload carried the marker, so the test fails and names it.
        throw new AssertionError(mark);
    }
}
