/*
 * Logs in twice with the same id, signs up and logs out, checking that events while logged in
 * carry the id as cdid, that the logout event has no cdid and a positive duration, and that the
 * repeat login adds no second #user_login.
 */
package ai.solsavia.sdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ai.solsavia.sdk.AppHost;
import ai.solsavia.sdk.EmSdk;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void loginSignupLogoutAndCdidWhileLoggedIn() throws Exception {
        AppHost host = new AppHost().prepare().start();
        assertNotNull(host.awaitEvent("#sdk_init"));

        EmSdk.login("player-1");
        // The repeated id must produce no event; the loop at the end counts exactly one login.
        EmSdk.login("player-1");
        EmSdk.signup("email");
        EmSdk.track("while_in");
        JSONObject whileIn = host.awaitEvent("while_in");
        assertEquals("player-1", whileIn.getString("cdid"));
        JSONObject signup = host.collector.awaitEvent("#user_signup", 5000);
        assertEquals("email", signup.getJSONObject("props").getString("#signup_type"));

        EmSdk.logout();
        JSONObject logout = host.awaitEvent("#user_logout");
        assertFalse(logout.has("cdid"));
        assertTrue(logout.getJSONObject("props").getDouble("#duration") > 0);
        int logins = 0;
        // Scans every event the collector has received, not just the newest, so a duplicate login
        // would be counted.
        for (JSONObject event : host.collector.events()) {
            if (event.getString("eid").equals("#user_login")) {
                assertEquals("player-1", event.getString("cdid"));
                logins++;
            }
        }
        assertEquals("a second login with the same id does nothing", 1, logins);
    }
}
