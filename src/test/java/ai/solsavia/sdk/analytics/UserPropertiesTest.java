/*
 * Calls each user-property operation once, flushes, then waits for each operation's event by its
 * eid and compares its props as JSON text. A null expected value stands for an event with no
 * props. The expectations show set dropping keys that start with #, and set-once keeping
 * #utm_source while still dropping #bad. Unset maps each non-empty name to 0, and delete carries
 * no props.
 */
package ai.solsavia.sdk.analytics;

import static org.junit.Assert.assertEquals;

import ai.solsavia.sdk.AppHost;
import ai.solsavia.sdk.EmSdk;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserPropertiesTest {

    @Test
    public void userOperationsSendTheirEventsWithTheirPayloads() throws Exception {
        AppHost host = new AppHost().prepare().start();

        EmSdk.userSet(new JSONObject().put("name", "ann").put("#bad", 1));
        EmSdk.userSetOnce(new JSONObject().put("first_seen", "today").put("#utm_source", "ads").put("#bad", 1));
        // The empty name is dropped and name becomes {"name":0}.
        EmSdk.userUnset("name", "");
        EmSdk.userAdd(Collections.singletonMap("coins", 5));
        EmSdk.userAppend(Collections.singletonMap("tags", Arrays.<Object>asList("a", "b")));
        EmSdk.userUniqAppend(Collections.singletonMap("tags", Arrays.<Object>asList("b")));
        EmSdk.userDelete();
        EmSdk.flush();

        Map<String, String> expected = new HashMap<>();
        expected.put("#user_set", "{\"name\":\"ann\"}");
        expected.put("#user_set_once", "{\"first_seen\":\"today\",\"#utm_source\":\"ads\"}");
        expected.put("#user_unset", "{\"name\":0}");
        expected.put("#user_add", "{\"coins\":5}");
        expected.put("#user_append", "{\"tags\":[\"a\",\"b\"]}");
        expected.put("#user_uniq_append", "{\"tags\":[\"b\"]}");
        expected.put("#user_del", null);
        // HashMap order is arbitrary, but each eid is awaited on its own, so the order of checks
        // does not matter.
        for (Map.Entry<String, String> entry : expected.entrySet()) {
            JSONObject event = host.awaitEvent(entry.getKey());
            assertEquals(entry.getKey(), entry.getValue(),
                    event.has("props") ? event.getJSONObject("props").toString() : null);
        }
    }
}
