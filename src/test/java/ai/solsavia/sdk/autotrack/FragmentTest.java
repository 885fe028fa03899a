/*
 * Hosts a fragment that calls the SDK's fragment hooks from its own lifecycle, then hides and
 * shows it while moving the main looper's clock. It counts the #app_page_view and #app_page_leave
 * events whose #url is the fragment's canonical class name. Screen-view tracking is enabled before
 * start. The second half reports a page pair by hand and then turns screen views off, to check
 * that further showing gives nothing.
 */
package ai.solsavia.sdk.autotrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.solsavia.analyse.EmAnalytics.AutoTrackEventType;
import ai.solsavia.analyse.FragmentTitle;
import ai.solsavia.analyse.aop.FragmentTrackHelper;
import ai.solsavia.sdk.AppHost;
import ai.solsavia.sdk.EmSdk;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FragmentTest {

    /** An app's fragment: it calls the SDK's hooks from its lifecycle methods. */
    @FragmentTitle(title = "Home")
    public static class HomeFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new FrameLayout(inflater.getContext());
        }

        @Override
        public void onStart() {
            super.onStart();
            FragmentTrackHelper.trackFragmentStart(this);
        }

        @Override
        public void onResume() {
            super.onResume();
            FragmentTrackHelper.trackFragmentResume(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            FragmentTrackHelper.trackFragmentPause(this);
        }

        @Override
        public void onHiddenChanged(boolean hidden) {
            super.onHiddenChanged(hidden);
            // hidden is true on hide and false on show; the test's hide and show transactions
            // reach the SDK only through this call.
            FragmentTrackHelper.trackOnHiddenChanged(this, hidden);
        }
    }

    public static class HostActivity extends Activity {
        final HomeFragment home = new HomeFragment();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setTitle("Host");
            // commitNow adds the fragment synchronously, so it is resumed along with the activity
            // in setup().
            getFragmentManager().beginTransaction().add(android.R.id.content, home).commitNow();
        }
    }

    @Test
    public void shownFragmentsGivePageViewsAndLeaves() throws Exception {
        AppHost host = new AppHost().prepare();
        EmSdk.enableAutoTrack(Collections.singletonList(AutoTrackEventType.TRACK_SCREEN_VIEW));
        host.start();
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        HomeFragment home = controller.get().home;
        host.settle();
        // Traced: setup resumed the fragment, giving view 1; this hide, two seconds later, gives
        // leave 1; the show, two seconds after that, gives view 2; the pause, after two more
        // seconds, gives leave 2.
        show(host, home, false);
        show(host, home, true);
        idleFor(2);
        controller.pause();
        host.settle();
        // Hidden after the pause reported its leave: no second leave.
        show(host, home, false);

        String url = HomeFragment.class.getCanonicalName();
        // Filtering by #url keeps only this fragment's events.
        List<JSONObject> views = pages(host, "#app_page_view", url);
        assertEquals(2, views.size());
        assertEquals("Home", views.get(0).getString("#title"));
        assertEquals(HostActivity.class.getCanonicalName() + "|" + url, views.get(0).getString("#screen_name"));
        List<JSONObject> leaves = pages(host, "#app_page_leave", url);
        assertEquals(2, leaves.size());
        assertEquals("Home", leaves.get(0).getString("#title"));
        // Each leave follows at least two seconds of looper time, from the show helper's wait or
        // from idleFor(2) before the pause.
        assertTrue(leaves.get(0).getDouble("#duration") >= 2);
        assertTrue(leaves.get(1).getDouble("#duration") >= 2);

        // Pages the app reports itself.
        EmSdk.trackPageView(home);
        idleFor(3);
        // Three seconds of looper time between the manual calls give the third leave a #duration
        // of 3.0.
        EmSdk.trackPageLeave(home);
        // Screen views off: showing the fragment again gives nothing.
        EmSdk.enableAutoTrack(Collections.singletonList(AutoTrackEventType.TRACK_CLICK));
        // With screen views off, this resume and the hide and show below add nothing, so both
        // counts stay at three.
        controller.resume();
        show(host, home, false);
        show(host, home, true);
        assertEquals(3, pages(host, "#app_page_view", url).size());
        leaves = pages(host, "#app_page_leave", url);
        assertEquals(3, leaves.size());
        assertEquals(3.0, leaves.get(2).getDouble("#duration"), 0.01);
    }

    /**
     * Waits two seconds of looper time first, so a fragment is never shown or hidden for less than
     * two seconds, then commits the change synchronously and settles the host.
     */
    private static void show(AppHost host, Fragment fragment, boolean shown) throws Exception {
        idleFor(2);
        FragmentTransaction transaction = fragment.getFragmentManager().beginTransaction();
        (shown ? transaction.show(fragment) : transaction.hide(fragment)).commitNow();
        host.settle();
    }

    private static List<JSONObject> pages(AppHost host, String eid, String url) {
        List<JSONObject> found = Tracked.props(host, eid);
        // removeIf needs the list from Tracked.props to be mutable.
        found.removeIf(props -> !url.equals(props.optString("#url")));
        return found;
    }

    private static void idleFor(int seconds) {
        // Advances the main looper's clock and runs what falls due; this is how the test makes
        // durations pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
