/*
 * Drives the ad manager end to end through its facade against a MockWebServer under Robolectric.
 * The dispatcher answers config, offer, report and hot-key requests and records every path so
 * tests can count calls. The manifest meta-data points the manager at that server. Rec stores
 * delivered offers and errors in the test's fields and logs close, click and state events in
 * order. Each test resets the singleton, usually loads an offer with load, and waits for
 * background work by polling while idling the main looper.
 */
package ads.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.mobovee.ads.*;
import com.mobovee.appsalib.adsinterface.AdsManagerInterface;
import com.mobovee.utils.PrefUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest {
    final Application app = RuntimeEnvironment.getApplication();
    final MockWebServer server = new MockWebServer();
    /**
     * Written on the server's thread and read on the test thread, hence a copy-on-write list.
     */
    final List<String> paths = new CopyOnWriteArrayList<>();
    final List<String> events = new ArrayList<>();
    /**
     * Volatile so the dispatcher thread sees what the test thread set.
     */
    volatile String config = "{}";
    /**
     * While null, offer requests are answered with status 500.
     */
    volatile String offers;
    List<MvOfferInfo> result;
    AdError error;

    class Rec implements MvAdListener, MvInternalAdListener {
        public void getOfferResult(int pos, List<MvOfferInfo> o) {
            // Fails unless offers are delivered on the main thread.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            result = o;
        }
        public void onError(AdError e) {
            error = e;
        }
        public void onAdClose() {
            events.add("close");
        }
        public void onAdClick() {
            events.add("click");
        }
        public void onStateChanged(String pkg, int state, int id) {
            events.add("state" + state);
        }
    }

    @Before
    public void setUp() throws Exception {
        // The entry keeps its manager in a static field, which outlives the Application of one test.
        Field f = AdsManagerInterface.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        server.setDispatcher(new Dispatcher() {
            public MockResponse dispatch(RecordedRequest r) {
                String p = r.getPath();
                paths.add(p);
                if (p.startsWith("/config")) {
                    return new MockResponse().setBody(config);
                }
                // A path containing /bad always fails, and /offers fails while offers is null;
                // every other path gets the two hot keys, which also serve as the body of report
                // calls.
                boolean fail = p.contains("/bad") || (p.startsWith("/offers") && offers == null);
                return new MockResponse().setResponseCode(fail ? 500 : 200).setBody(p.startsWith("/offers") && !fail ? offers : "[\"k1\",\"k2\"]");
            }
        });
        server.start();
        Bundle meta = new Bundle();
        meta.putString("ads_server_url", server.url("/").toString());
        // The manager reads ads_server_url from the application meta-data, so this sends its calls
        // to the mock server.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Gives the apk directory 10000 free blocks so storage checks pass; a test shrinks this to
        // 10 to force failure.
        ShadowStatFs.registerStats(app.getExternalFilesDir("apk"), 10000, 10000, 10000);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    AdsManagerInterface entry() {
        return AdsManagerInterface.getAdsManagerInterface(app);
    }

    MvNativeAdBuild build(int type, int pos) {
        Rec rec = new Rec();
        return MvNativeAdBuild.createMvNativeAdBuild().setOfferType(type).setOfferSize(1).setAdsPosition(pos)
                .setMvAdListener(rec).setMvInternalAdListener(rec);
    }

    OfferInfo load(int type, int pos, String target) throws Exception {
        // A single offer for com.x whose targetUrl decides what a click does: an http file, a
        // market link, or a failing path.
        offers = "[{\"appKey\":\"k\",\"packageName\":\"com.x\",\"appName\":\"X\",\"targetUrl\":\"" + target + "\"}]";
        result = null;
        entry().asyncGetOffer(build(type, pos));
        await(() -> result != null);
        return (OfferInfo) result.get(0);
    }

    void await(BooleanSupplier done) throws Exception {
        // Polls every 10 ms for up to 10 s, idling the main looper on each pass so posted
        // callbacks run; past the deadline it fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    long count(String part) {
        return paths.stream().filter(p -> p.contains(part)).count();
    }

    List<OfferInfo> stored() {
        List<OfferInfo> list = new ArrayList<>();
        // Reads the stored offer rows for package com.x back from the database.
        new OfferDao(app).queryByColumn(list, "packagename", "com.x");
        return list;
    }

    Intent awaitActivity() throws Exception {
        Intent[] started = new Intent[1];
        // getNextStartedActivity consumes each intent, so successive calls see successive starts.
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void asyncGetOfferDeliversAndStoresOffersElseErrors() throws Exception {
        OfferInfo o = load(102, 5, "http://t");
        // The request carries position, type and size from the builder, in that query order.
        assertEquals(1, count("/offers?position=5&type=102&size=1&index="));
        assertEquals(5, o.getAdPosition());
        // The stored row's request id matches the delivered offer id.
        assertEquals(o.getOfferId(), stored().get(0).getRequestId());
        assertTrue(stored().get(0).getApkPath().endsWith("apk/com.x.apk"));
        // A body that is not a JSON array gives error 1002; the 500 below gives 1001.
        offers = "oops";
        entry().asyncGetOffer(build(101, 6));
        await(() -> error != null);
        assertEquals(1002, error.getErrorCode());
        offers = null;
        error = null;
        entry().asyncGetOffer(build(101, 6));
        await(() -> error != null);
        assertEquals(1001, error.getErrorCode());
        // With only 10 free blocks the storage error arrives within the call, before any waiting.
        ShadowStatFs.registerStats(app.getExternalFilesDir("apk"), 10000, 10, 10);
        entry().asyncGetOffer(build(102, 6));
        assertSame(AdError.CHECK_STARAGE_ERROR, error);
        error = null;
        // Unmounted external storage fails the same check with the same shared error object.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        entry().asyncGetOffer(build(102, 6));
        assertSame(AdError.CHECK_STARAGE_ERROR, error);
    }

    @Test
    public void showIsReportedStoredAndCountedThenCloseNotifies() throws Exception {
        OfferInfo o = load(101, 5, "http://t");
        entry().adsShowNotification(o.getOfferId(), 5, "com.x");
        entry().adsShowNotification(o.getOfferId(), 5, "com.x");
        OfferInfo special = load(101, 1999, "http://t");
        entry().adsShowNotification(special.getOfferId(), 1999, "com.x");
        // Three show reports go out, but the strategy counts 2, because the show at special
        // position 1999 is not counted.
        await(() -> count("/report?event=show&appKey=k&packageName=com.x") == 3);
        assertEquals(2, new StrategyDao(app).getByPackage("com.x").getShowCount());
        assertTrue(stored().get(0).getShowTime() > 0);
        // Closing an offer notifies the internal listener exactly once.
        entry().getAdsManager().onOfferClosed(o.getOfferId(), "com.x");
        assertEquals("[close]", events.toString());
    }

    @Test
    public void clickDownloadsReportsAndInstallsThenInstallCleansUp() throws Exception {
        OfferInfo o = load(102, 5, server.url("/apk/x?referrer=r1").toString());
        entry().adsClickNotification(o.getOfferId(), "com.x");
        // The click stores the referrer query value from the target URL right away, before the
        // download.
        assertEquals("r1", PendingOfferStore.getPendingReferrer(app, "com.x"));
        // Idling runs the toast posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Begin downloading X", ShadowToast.getTextOfLatestToast());
        Intent install = awaitActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        await(() -> count("event=click") + count("event=download_complete") == 2);
        // The events show the click, then one state change with code 16.
        assertEquals("[click, state16]", events.toString());
        entry().getAdsInfoMap().clear(); // the slot has left memory: the stored row serves
        entry().adsClickNotification(o.getOfferId(), "com.x");
        assertEquals(Intent.ACTION_VIEW, awaitActivity().getAction());

        // Reporting com.x as installed removes its row, pending referrer, apk file and slot, sends
        // referrer and install reports, keeps one referrer row, and raises the effect count to 1.
        entry().getAdsManager().addOfferPackage(app, "com.x");
        await(() -> stored().isEmpty());
        await(() -> count("event=referrer") + count("event=install") == 2);
        assertNull(PendingOfferStore.getPendingReferrer(app, "com.x"));
        assertEquals(1, PrefUtils.getEffectTimes(app));
        assertEquals(1, DatabaseUtils.queryNumEntries(new AdsDatabase(app).getReadableDatabase(), "referrer"));
        assertFalse(new File(o.getApkPath()).exists());
        assertFalse(entry().getAdsInfoMap().containsKey(o.getOfferId()));
    }

    @Test
    public void clickOpensPlayStoreThenDownloadsIfStillMissing() throws Exception {
        // With the Play Store installed and a Google account present, a market URL opens the store
        // app directly.
        PackageInfo gp = new PackageInfo();
        gp.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(gp);
        shadowOf(AccountManager.get(app)).addAccount(new Account("a@b.c", "com.google"));
        OfferInfo o = load(101, 5, "market://details?id=com.x");
        entry().adsClickNotification(o.getOfferId(), "com.x");
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.vending", market.getPackage());
        assertEquals("market://details?id=com.x", market.getDataString());
        // No toast yet, because no download has started.
        assertNull(ShadowToast.getTextOfLatestToast());
        // After 60 seconds with com.x still not installed, the manager falls back to downloading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("Begin downloading X", ShadowToast.getTextOfLatestToast());
        await(() -> count("event=download_failed") == 1); // a market link is no file to fetch
    }

    @Test
    public void failedDownloadIsRetriedThreeTimesThenReported() throws Exception {
        OfferInfo o = load(102, 5, server.url("/bad.apk").toString());
        entry().adsClickNotification(o.getOfferId(), "com.x");
        await(() -> count("event=download_failed") == 1);
        // One attempt plus three retries hits the bad path four times, each with a state change of
        // code 32.
        assertEquals(4, count("/bad.apk"));
        assertEquals("[click, state32, state32, state32, state32]", events.toString());
        // After the failure no installer is launched.
        assertNull(shadowOf(app).getNextStartedActivity());
        // With the slot gone, the stored row lets a second click repeat all four attempts.
        entry().getAdsInfoMap().clear();
        entry().adsClickNotification(o.getOfferId(), "com.x");
        await(() -> count("event=download_failed") == 2);
        assertEquals(8, count("/bad.apk"));
    }

    @Test
    public void hotKeysReachListenerOrFail() throws Exception {
        List<Object> got = new ArrayList<>();
        MvHotKeyListener l = new MvHotKeyListener() {
            public void onHotKeyLoaded(List<String> keys) {
                got.add(keys);
            }
            public void onHotKeyFailed(AdError e) {
                got.add(e.getErrorCode());
            }
        };
        entry().getAdsManager().registerHotKeyListener(server.url("/hot").toString(), l);
        // The 500 from the bad URL reaches the listener as error code 1001.
        entry().getAdsManager().registerHotKeyListener(server.url("/bad").toString(), l);
        await(() -> got.size() == 2);
        assertEquals("[[k1, k2], 1001]", got.toString());
    }

    @Test
    public void configFromServerChangesAdConfig() throws Exception {
        // Server config overrides sdcCount and cacheDuration, while retryCount keeps 3.
        config = "{\"sdcCount\":7,\"cacheDuration\":120}";
        // Creating the manager starts the config fetch.
        entry();
        await(() -> AdConfig.getSdcCount() == 7);
        assertEquals(120, AdConfig.getInstance().getCacheDuration());
        assertEquals(3, AdConfig.getInstance().getRetryCount());
    }

    @Test
    public void lookupsRotationAndCacheCleaning() throws Exception {
        OfferInfo o = load(101, 5, "http://t");
        Map<Integer, AdSlot> map = entry().getAdsInfoMap();
        map.clear();
        // findOffer falls back to the database when the map lacks the id.
        assertEquals(o.getOfferId(), AdsManager.findOffer(app, o.getOfferId(), "com.x", map).getOfferId());
        AdsManager.resetRotationIndex();
        // Position 5 yields indexes 0, 1, 2 and then wraps to 0; position 1999 yields 0.
        int[] index = {AdsManager.nextOfferIndex(5), AdsManager.nextOfferIndex(5), AdsManager.nextOfferIndex(5),
                AdsManager.nextOfferIndex(5), AdsManager.nextOfferIndex(1999)};
        assertEquals("[0, 1, 2, 0, 0]", Arrays.toString(index));
        long now = System.currentTimeMillis();
        // Each pair is {cached flag, createTime}: cached and 61 s old, cached and new, uncached
        // and 61 s old.
        long[][] slots = {{1, now - 61000}, {1, now}, {0, now - 61000}};
        for (int i = 0; i < 3; i++) {
            AdSlot s = new AdSlot(entry().getAdsManager(), null);
            s.cached = slots[i][0] == 1;
            s.createTime = "" + slots[i][1];
            map.put(i + 1, s);
        }
        // With a 60 s limit only slot 1, the cached one past the limit, is removed; the uncached
        // slot stays despite its age.
        CacheCleaner.clean(60);
        assertEquals("[2, 3]", map.keySet().toString());
    }
}
