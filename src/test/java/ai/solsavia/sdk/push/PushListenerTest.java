/*
 * Registers one listener twice plus a null, handles a message, then unregisters the listener and
 * handles another, checking the listener's call log after each.
 */
package ai.solsavia.sdk.push;

import static org.junit.Assert.assertEquals;

import ai.solsavia.sdk.AppHost;
import ai.solsavia.sdk.EmSdk;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushListenerTest {

    @Test
    public void aListenerIsCalledOnceWhileRegisteredAndNotAfter() throws Exception {
        new AppHost().prepare().start();
        PushSupport.Recorder listener = new PushSupport.Recorder();
        EmSdk.registerMessageListener(listener);
        EmSdk.registerMessageListener(listener);
        EmSdk.registerMessageListener(null);
        EmSdk.handleRemoteMessage(PushSupport.message(5, "", ""));
        PushSupport.awaitNotifications(1);
        // One entry shows the duplicate registration is kept once and the null registration adds
        // nothing.
        assertEquals(List.of("received:<b>Hello</b>"), listener.calls);

        EmSdk.unRegisterMessageListener(listener);
        EmSdk.handleRemoteMessage(PushSupport.message(5, "", ""));
        PushSupport.awaitNotifications(2);
        // The second notification is still posted, but the unregistered listener records no new
        // call.
        assertEquals(1, listener.calls.size());
    }
}
