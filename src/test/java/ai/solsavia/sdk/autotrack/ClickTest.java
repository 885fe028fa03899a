/*
 * Sets up an activity holding a fragment whose views call the SDK's click hook, then checks that
 * exactly one #app_click is recorded. No event comes from the click before click tracking is
 * enabled, from the ignored view, from the ignored view type, or from the click in an activity
 * marked @IgnoreTrackAppClick. The recorded click carries the view's id name, text and type, the
 * activity's extra properties, the fragment's title, an activity|fragment screen name and the
 * properties tagged on the view.
 */
package ai.solsavia.sdk.autotrack;

import static org.junit.Assert.assertEquals;

import ai.solsavia.analyse.EmAnalytics.AutoTrackEventType;
import ai.solsavia.analyse.FragmentTitle;
import ai.solsavia.analyse.IgnoreTrackAppClick;
import ai.solsavia.analyse.ScreenAutoTracker;
import ai.solsavia.analyse.aop.FragmentTrackHelper;
import ai.solsavia.sdk.AppHost;
import ai.solsavia.sdk.EmSdk;
import ai.solsavia.sdk.code.R;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClickTest {

    /** Its views report their clicks, as an app's click listeners do. */
    @FragmentTitle(title = "Cart")
    public static class CartFragment extends Fragment {
        /**
         * Kept as fields so the test can click them once the activity is set up.
         */
        Button buy;
        Button skip;
        ImageButton close;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout layout = new LinearLayout(inflater.getContext());
            buy = new Button(inflater.getContext());
            // android.R.id.button1 gives the click's #element_id of button1.
            buy.setId(android.R.id.button1);
            buy.setText("Buy");
            // Properties tagged on the view under this id are expected on its click event, here
            // sku A1.
            buy.setTag(R.id.em_analytics_tag_view_properties, Tracked.json("sku", "A1"));
            skip = new Button(inflater.getContext());
            close = new ImageButton(inflater.getContext());
            for (View view : new View[] {buy, skip, close}) {
                // Every view reports its own click to the SDK, as an app's listener would; the SDK
                // decides whether to record it.
                view.setOnClickListener(EmSdk::trackViewClick);
                layout.addView(view);
            }
            return layout;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Hands the fragment and its new view to the SDK's fragment helper, the fragment's
            // only SDK hook here.
            FragmentTrackHelper.onFragmentViewCreated(this, view, savedInstanceState);
        }
    }

    public static class ShopActivity extends Activity implements ScreenAutoTracker {
        /**
         * Created with the activity so the test can reach the fragment's buttons through it.
         */
        final CartFragment cart = new CartFragment();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // commitNow adds the fragment synchronously, so its views exist once setup() returns.
            getFragmentManager().beginTransaction().add(android.R.id.content, cart).commitNow();
        }

        @Override
        public String getScreenUrl() {
            return "app://shop";
        }

        @Override
        public JSONObject getTrackProperties() {
            // Expected on clicks inside this activity, giving shelf 7.
            return Tracked.json("shelf", 7);
        }
    }

    /**
     * The annotation is expected to keep this activity's clicks unrecorded even after click
     * tracking is on.
     */
    @IgnoreTrackAppClick
    public static class NoClickActivity extends Activity {
        Button ok;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ok = new Button(this);
            ok.setOnClickListener(EmSdk::trackViewClick);
            setContentView(ok);
        }
    }

    @Test
    public void clickedViewsGiveAppClickUnlessIgnored() throws Exception {
        AppHost host = new AppHost().prepare().start();
        CartFragment cart = Robolectric.buildActivity(ShopActivity.class).setup().get().cart;
        host.settle();
        // Click tracking is not enabled yet, so this click must not be recorded.
        cart.buy.performClick();

        EmSdk.enableAutoTrack(Collections.singletonList(AutoTrackEventType.TRACK_CLICK));
        EmSdk.ignoreView(cart.skip);
        EmSdk.ignoreViewTypes(Collections.singletonList(ImageButton.class));
        // Only this click counts: skip is ignored as an instance, close through its ImageButton
        // type, and ok through its activity's annotation.
        cart.buy.performClick();
        cart.skip.performClick();
        cart.close.performClick();
        Robolectric.buildActivity(NoClickActivity.class).setup().get().ok.performClick();
        host.settle();

        List<JSONObject> clicks = Tracked.props(host, "#app_click");
        assertEquals(1, clicks.size());
        JSONObject click = clicks.get(0);
        assertEquals("button1", click.getString("#element_id"));
        assertEquals("Buy", click.getString("#element_content"));
        assertEquals("Button", click.getString("#element_type"));
        assertEquals(7, click.getInt("shelf"));
        assertEquals("Cart", click.getString("#title"));
        // The screen name joins the activity's and the fragment's canonical names with |.
        assertEquals(ShopActivity.class.getCanonicalName() + "|" + CartFragment.class.getCanonicalName(),
                click.getString("#screen_name"));
        assertEquals("A1", click.getString("sku"));
    }
}
