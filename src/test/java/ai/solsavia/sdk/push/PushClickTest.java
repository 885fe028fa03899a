/*
 * Each tap posts a fresh notification through handleRemoteMessage, launches PushActionActivity
 * with the intent saved in that notification's content intent, and returns the activity, so the
 * checks can read what it started. The payload's type picks the action: 0 hands the custom JSON to
 * listeners, 1 opens the url as a view intent, 5 opens the launcher activity, and 6 opens the
 * activity class named in the url field.
 */
package ai.solsavia.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.solsavia.push.components.PushActionActivity;
import ai.solsavia.sdk.AppHost;
import ai.solsavia.sdk.EmSdk;

import android.app.Notification;
import android.content.Intent;

import com.unity3d.player.MainActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushClickTest {

    @Test
    public void tappingANotificationTracksActsCancelsAndFinishes() throws Exception {
        AppHost host = new AppHost().prepare().start();
        PushSupport.Recorder listener = new PushSupport.Recorder();
        EmSdk.registerMessageListener(listener);
        String custom = "{\"level\":7}";

        // type 0: the custom action goes to the listeners.
        PushActionActivity activity = tap(0, "", custom);
        // Type 0 starts nothing; the tap cancels the notification and reports a dismissal with
        // manually true to the listener.
        assertTrue(activity.isFinishing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals(0, PushSupport.notifications().size());
        assertEquals(List.of("received:<b>Hello</b>", "clicked:<b>Hello</b>", "custom:{level=7}",
                "dismissed:true"), listener.calls);
        host.settle();
        assertEquals(1, host.events("#notification_clicked").size());
        assertEquals(1, host.events("#notification_dismissed").size());

        // The custom JSON's keys come back as intent extras, so level 7 is read as an int.
        Intent view = shadowOf(tap(1, "https://game.example/shop", custom)).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://game.example/shop", view.getDataString());
        assertEquals(7, view.getIntExtra("level", 0));

        Intent launcher = shadowOf(tap(5, "", custom)).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        assertEquals(7, launcher.getIntExtra("level", 0));

        Intent named = shadowOf(tap(6, PushActionActivity.class.getName(), custom)).getNextStartedActivity();
        assertEquals(PushActionActivity.class.getName(), named.getComponent().getClassName());
        // Type 6 with an empty class name falls back to the launcher activity.
        Intent fallback = shadowOf(tap(6, "", custom)).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), fallback.getComponent().getClassName());
    }

    /** Posts a notification with this action, then opens what its content intent names. */
    private static PushActionActivity tap(int type, String url, String custom) throws Exception {
        EmSdk.handleRemoteMessage(PushSupport.message(type, url, custom));
        // Waiting for one notification works on every call because each earlier tap cancels its
        // own.
        List<Notification> posted = PushSupport.awaitNotifications(1);
        Intent intent = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(PushActionActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<PushActionActivity> controller =
                Robolectric.buildActivity(PushActionActivity.class, intent).setup();
        // Runs pending main-thread work so the activity has finished its action before it is
        // inspected.
        AppHost.idle();
        return controller.get();
    }
}
