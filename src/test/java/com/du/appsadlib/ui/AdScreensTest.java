/*
 * Robolectric tests for the drawer and overlay ad screens, run against a MockWebServer that stands
 * in for the ad server. setUp resets the manager singleton, loads a config, writes the server URL
 * into the manifest meta-data, mounts storage, creates an activity, makes the app the foreground
 * package and initializes the display. Each test drives DrawerAdDisplay or OverlayAdController,
 * then checks window-manager views, view trees and how many recorded request paths contain markers
 * such as event=show or event=click.
 */
package com.du.appsadlib.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.os.*;
import android.view.*;
import android.widget.TextView;
import ads.core.*;
import com.mobovee.ads.*;
import com.mobovee.appsalib.adsinterface.AdsManagerInterface;
import com.mobovee.utils.DensityUtil;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import okhttp3.mockwebserver.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdScreensTest implements MvAdListener {
    Application app = RuntimeEnvironment.getApplication();
    MockWebServer server = new MockWebServer();
    /**
     * The dispatcher writes to this list on the server's thread while the test thread reads it, so
     * it is a copy-on-write list.
     */
    List<String> paths = new CopyOnWriteArrayList<>();
    DrawerAdDisplay display = new DrawerAdDisplay();
    Activity activity;
    /**
     * Set by getOfferResult; overlay polls until it is non-null.
     */
    MvOfferInfo offer;

    public void getOfferResult(int p, List<MvOfferInfo> o) {
        offer = o.get(0);
    }

    public void onError(AdError e) {
    }

    @Before
    public void setUp() throws Exception {
        // a new manager per test
        ReflectionHelpers.setStaticField(AdsManagerInterface.class, "instance", null);
        // Baseline config for every test; drawerOffOrNotReadyOrTimed reloads it with sdInterval 0
        // to check that the drawer is refused.
        AdConfig.load(new JSONObject("{sdInterval:1,sddValue:0}"));
        // url() starts the server as a side effect, so no explicit start is needed.
        String url = server.url("/").toString();
        server.setDispatcher(new Dispatcher() {
            public MockResponse dispatch(RecordedRequest r) {
                paths.add(r.getPath());
                // The template has two placeholders, so three copies take six arguments:
                // 1,1,2,2,3,1 yields k1/p1, k2/p2 and k3/p1, so the third offer shares the first
                // one's package, and slidingDrawer expects only two rows. Each targetUrl points at
                // /apk on this server, so downloads are recorded too, and every path other than
                // /offers gets the body {}.
                String o = "{appKey:'k%d',packageName:'p%d',appName:'A',targetUrl:'" + url + "apk'}";
                return new MockResponse().setBody(r.getPath().startsWith("/offers")
                        ? "[" + String.format(o + "," + o + "," + o, 1, 1, 2, 2, 3, 1) + "]" : "{}");
            }
        });
        Bundle meta = new Bundle();
        meta.putString("ads_server_url", url);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Mounted storage and registered StatFs figures for the apk directory give storage queries
        // on it fixed values.
        ShadowStatFs.registerStats(app.getExternalFilesDir("apk"), 10000, 10000, 10000);
        activity = Robolectric.setupActivity(Activity.class);
        // top() needs the activity's ActivityManager, so the activity must exist first.
        top(app.getPackageName());
        display.initAdDisplay(activity);
    }

    @After
    public void tearDown() throws Exception {
        // Each click is expected to lead to a download of the offer's target, so teardown waits,
        // at most 10 s, until the download_complete count catches up before the server stops.
        await(() -> count("event=click") == count("download_complete"));
        server.shutdown();
    }

    /**
     * Replaces the running-process list with one process whose package list holds only pkg; this
     * is how the tests move the app into and out of the foreground.
     */
    void top(String pkg) {
        RunningAppProcessInfo p = new RunningAppProcessInfo();
        p.pkgList = new String[] {pkg};
        shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(Arrays.asList(p));
    }

    /**
     * Checks the condition first, then sleeps 10 ms and runs pending main-looper work on each
     * round, so results posted to the main thread get delivered; fails the test once 10 s of wall
     * time pass.
     */
    void await(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Advances the paused main-looper clock by ms and runs any tasks that fall due, so timers are
     * tested without real waiting.
     */
    void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    long count(String part) {
        return paths.stream().filter(p -> p.contains(part)).count();
    }

    <T> List<T> find(View v, Class<T> c) {
        // Pre-order depth-first search that includes v itself.
        List<T> all = new ArrayList<>();
        if (c.isInstance(v)) {
            all.add(c.cast(v));
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            all.addAll(find(((ViewGroup) v).getChildAt(i), c));
        }
        return all;
    }

    List<View> win(Class<?> c) {
        // Copies the list of views added through the activity's WindowManager before filtering it,
        // so the shadow's own list is left unchanged.
        List<View> all = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews());
        all.removeIf(v -> !c.isInstance(v));
        return all;
    }

    SlidingAdView slider(int s) throws Exception {
        // Shows the sliding drawer, waits for STATE_SHOWING, then advances the clock one more
        // second.
        display.showDrawer(s, true);
        SlidingAdView v = display.slidingView;
        await(() -> v.getState() == SlidingAdView.STATE_SHOWING);
        idle(1000);
        return v;
    }

    /**
     * The drawer window is collapsed to 24 dp. With another package in front, the window is
     * removed within 1.5 s and comes back once the app returns; finishAdDisplay removes it within
     * 3 s.
     */
    @Test
    public void slidingDrawer() throws Exception {
        SlidingAdView v = slider(0);
        assertSame(v, win(SlidingAdView.class).get(0));
        assertEquals(2, find(v, OfferItemView.class).size());
        assertEquals("HOT APPS", find(v, TextView.class).get(0).getText().toString());
        assertEquals(DensityUtil.dpToPx(app, 24), v.getLayoutParams().width);
        top("other.app");
        idle(1500);
        assertEquals(0, win(SlidingAdView.class).size());
        top(app.getPackageName());
        idle(1500);
        assertEquals(1, win(SlidingAdView.class).size());
        display.finishAdDisplay();
        idle(3000);
        assertEquals(0, win(SlidingAdView.class).size());
    }

    /**
     * The non-sliding drawer goes into the activity's content view, not a window. With 5 it is
     * still attached at 4.9 s and gone by 5.1 s; the close label removes a second one at once, and
     * the two displays should produce four show requests.
     */
    @Test
    public void plainDrawer() throws Exception {
        ViewGroup content = activity.findViewById(android.R.id.content);
        display.showDrawer(5, false);
        SlidingAdView v = find(content, SlidingAdView.class).get(0);
        assertEquals("HOT APPS", ((TextView) ((SlidePanelLayout) v.getChildAt(0)).getChildAt(1)).getText().toString());
        idle(4900);
        assertNotNull(v.getParent());
        idle(200);
        assertNull(v.getParent());
        display.showDrawer(5, false);
        v = find(content, SlidingAdView.class).get(0);
        ((SlidePanelLayout) v.getChildAt(0)).getCloseLabel().performClick();
        assertNull(v.getParent());
        await(() -> count("event=show") == 4);
    }

    /**
     * A move followed by an up at 999,999 counts as a drag, so the width stays at 24 dp. A click
     * on a row and a click on a row's button are each expected to send one click request.
     */
    @Test
    public void panelUse() throws Exception {
        SlidingAdView v = slider(0);
        View handle = ((SlidePanelLayout) v.getChildAt(0)).getChildAt(1);
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 999, 999, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 999, 999, 0)); // a drag, no tap
        assertEquals(DensityUtil.dpToPx(app, 24), v.getLayoutParams().width);
        handle.performClick();
        // Each tap toggles between 24 dp and four fifths of the screen width, e.g. 256 px on a 320
        // px wide display.
        assertEquals(app.getResources().getDisplayMetrics().widthPixels * 4 / 5, v.getLayoutParams().width);
        handle.performClick();
        assertEquals(DensityUtil.dpToPx(app, 24), v.getLayoutParams().width);
        await(() -> count("event=show") == 2);
        List<OfferItemView> rows = find(v, OfferItemView.class);
        rows.get(0).performClick();
        rows.get(1).getButton().performClick();
        await(() -> count("event=click") == 2);
    }

    /**
     * Fetches one offer with this test as the listener. The overlay window wraps its height,
     * setViewHidden switches it between GONE and VISIBLE, and a click on the window removes it and
     * sends a click request.
     */
    @Test
    public void overlay() throws Exception {
        AdsManagerInterface.getAdsManagerInterface(app).asyncGetOffer(MvNativeAdBuild.createMvNativeAdBuild()
                .setOfferType(101).setOfferSize(1).setAdsPosition(7).setMvAdListener(this));
        await(() -> offer != null);
        OverlayAdController c = new OverlayAdController(activity, new OverlayViewFactory());
        c.show(offer, false, true);
        idle(0);
        ViewGroup w = (ViewGroup) win(OverlayAdView.class).get(0);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, w.getLayoutParams().height);
        await(() -> count("event=show") == 1);
        c.setViewHidden(true);
        assertEquals(View.GONE, w.getVisibility());
        c.setViewHidden(false);
        assertEquals(View.VISIBLE, w.getVisibility());
        w.performClick();
        assertEquals(0, win(OverlayAdView.class).size());
        await(() -> count("event=click") == 1);

        c.show(offer, false, false);
        idle(0);
        w = (ViewGroup) win(OverlayAdView.class).get(0);
        // This second overlay is closed by a click on the window's last child.
        w.getChildAt(w.getChildCount() - 1).performClick();
        assertEquals(0, win(OverlayAdView.class).size());

        // With a 2 s timeout, a timed show at 0 s and a second show at 1 s leave the window up at
        // 2.9 s and gone by 3.1 s, which is 2 s after the second show.
        c.setTimeoutSeconds(2);
        c.show(offer, true, true);
        idle(1000);
        c.show(offer, true, true); // shown again: the earlier timeout no longer counts
        idle(1900);
        assertEquals(1, win(OverlayAdView.class).size());
        idle(200);
        assertEquals(0, win(OverlayAdView.class).size());
        // One second after c's timed show, another controller shows the offer; 2.5 s after c's
        // show, exactly one overlay window is expected.
        c.show(offer, true, true);
        idle(1000);
        new OverlayAdController(activity, new OverlayViewFactory()).show(offer, false, true);
        idle(1500); // nor does another controller's
        assertEquals(1, win(OverlayAdView.class).size());
    }

    /**
     * sdInterval 0, a non-interactive screen and a locked keyguard each stop showDrawer from
     * creating the sliding view. Once the keyguard is unlocked, a drawer shown with 2 is hidden
     * and its window removed after slider's one second plus one more.
     */
    @Test
    public void drawerOffOrNotReadyOrTimed() throws Exception {
        AdConfig.load(new JSONObject("{sdInterval:0}"));
        display.showDrawer(0, true);
        AdConfig.load(new JSONObject("{sdInterval:1}"));
        ShadowPowerManager power = shadowOf(app.getSystemService(PowerManager.class));
        ShadowKeyguardManager lock = shadowOf(app.getSystemService(KeyguardManager.class));
        power.setIsInteractive(false);
        display.showDrawer(0, true);
        power.setIsInteractive(true);
        lock.setKeyguardLocked(true);
        display.showDrawer(0, true);
        assertNull(display.slidingView);

        lock.setKeyguardLocked(false);
        SlidingAdView v = slider(2);
        idle(1000);
        assertEquals(SlidingAdView.STATE_HIDDEN, v.getState());
        assertEquals(0, win(SlidingAdView.class).size());
    }
}
