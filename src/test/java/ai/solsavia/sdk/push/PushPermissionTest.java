/*
 * Runs requestNotificationPermission through each path in one app and records every answer, as a
 * labelled string, in the answers list. The paths are: no activity yet, already granted, a
 * PermissionsActivity prompt granted or denied, and a denied prompt with the settings fallback,
 * whose answer arrives only when the app returns to the foreground. answerPrompt plays the user's
 * part for each prompt and resets the permission to denied afterwards, so each later request
 * prompts again.
 */
package ai.solsavia.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.solsavia.push.components.PermissionsActivity;
import ai.solsavia.sdk.AppHost;
import ai.solsavia.sdk.EmProvider;
import ai.solsavia.sdk.EmSdk;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.unity3d.player.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushPermissionTest {
    private static final String POST = Manifest.permission.POST_NOTIFICATIONS;
    private static final String SETTINGS = "android.settings.APP_NOTIFICATION_SETTINGS";
    /**
     * Filled by the callbacks in the order they fire; the expected order is checked after the
     * fourth and fifth answers.
     */
    private final List<String> answers = new ArrayList<>();

    @Test
    public void permissionIsAnsweredAtOnceByThePromptOrAfterTheSettings() throws Exception {
        AppHost host = new AppHost().prepare();
        Application app = RuntimeEnvironment.getApplication();
        // Started with no activity yet (say by a push): nothing can prompt, so the answer is no.
        Robolectric.setupContentProvider(EmProvider.class);
        PushSupport.notifications().setNotificationsEnabled(false);
        EmSdk.requestNotificationPermission(false, granted -> answers.add("no activity " + granted));
        PushSupport.notifications().setNotificationsEnabled(true);
        host.activity = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(EmSdk.isNotificationPermissionGranted());
        EmSdk.requestNotificationPermission(false, granted -> answers.add("at once " + granted));
        // Already granted: the answer comes at once and no prompt activity is started.
        assertNull(shadowOf(app).getNextStartedActivity());

        PushSupport.notifications().setNotificationsEnabled(false);
        shadowOf(app).denyPermissions(POST);
        assertFalse(EmSdk.isNotificationPermissionGranted());
        EmSdk.requestNotificationPermission(false, granted -> answers.add("prompt " + granted));
        answerPrompt(app, true);
        EmSdk.requestNotificationPermission(false, granted -> answers.add("prompt " + granted));
        answerPrompt(app, false);

        // Denied for good with a fallback: the settings open, the answer comes back with the app.
        EmSdk.requestNotificationPermission(true, granted -> answers.add("settings " + granted));
        // The prompt is denied again, so the fallback opens the app notification settings instead
        // of answering.
        answerPrompt(app, false);
        assertEquals(SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(List.of("no activity false", "at once true", "prompt true", "prompt false"), answers);
        PushSupport.notifications().setNotificationsEnabled(true);
        host.activity.pause().stop();
        // Enabling notifications and bringing the activity back to the foreground delivers the
        // pending settings answer as true.
        host.activity.restart().resume();
        assertEquals("settings true", answers.get(4));

        assertFalse(EmSdk.showNotificationPermissionRationale(host.activity.get()));
        // The rationale answer follows the package manager's shouldShowRequestPermissionRationale
        // setting for POST_NOTIFICATIONS.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(POST, true);
        assertTrue(EmSdk.showNotificationPermissionRationale(host.activity.get()));
        EmSdk.navigateNotificationSettings();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    /** Opens the prompt the SDK started, answers it as the user would, and closes it. */
    private static void answerPrompt(Application app, boolean grant) {
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), prompt.getComponent().getClassName());
        ActivityController<PermissionsActivity> controller =
                Robolectric.buildActivity(PermissionsActivity.class, prompt).setup();
        PermissionsActivity activity = controller.get();
        // The request code of the permission request the activity made is passed back so the
        // result matches it.
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        if (grant) {
            shadowOf(app).grantPermissions(POST);
        }
        activity.onRequestPermissionsResult(code, new String[] {POST}, new int[] {
                grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // Denying again after each prompt means the next request finds the permission missing and
        // prompts once more.
        shadowOf(app).denyPermissions(POST);
        AppHost.idle();
    }
}
