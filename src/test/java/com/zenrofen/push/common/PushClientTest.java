/*
 * Tests PushClient's HTTP calls against a MockWebServer; setUp puts the server's URL and app id
 * app1 into the app's manifest meta-data. One test checks the SMS-auth form POST and the Handler
 * messages for a reply and for an error status. The other checks the statistics POST, its stable
 * device-id path and the logging of a failed status. tearDown stops the server and resets the
 * default time zone that a test changes.
 */
package com.zenrofen.push.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.*;
import android.util.DisplayMetrics;

import com.zenrofen.push.util.DeviceInfo;

import java.util.*;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class PushClientTest {

	final Application app = RuntimeEnvironment.getApplication();
	final MockWebServer server = new MockWebServer();
	final Bundle meta = new Bundle();

	@Before
	public void setUp() throws Exception {
		server.start();
		meta.putString("push_server_url", "http://localhost:" + server.getPort());
		meta.putString("push_app_id", "app1");
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
		// Passing null makes TimeZone fall back to the system default.
		TimeZone.setDefault(null);
	}

	/**
	 * The two queued responses answer the two calls in order. "sent" should arrive as what 1 with
	 * the body as obj, and the 500 as what 0 with obj text containing 500. The form is
	 * URL-encoded, so "+1 555" becomes %2B1+555.
	 */
	@Test
	public void smsAuthPostsFormAndHandlerGetsReplyOrError() throws Exception {
		final List<Message> got = new ArrayList<>();
		Handler h = new Handler(Looper.getMainLooper()) {
			// Copied because the Looper recycles the message once handleMessage returns.
			public void handleMessage(Message m) { got.add(Message.obtain(m)); }
		};
		server.enqueue(new MockResponse().setBody("sent"));
		server.enqueue(new MockResponse().setResponseCode(500));
		PushClient.requestSmsAuth(app, "+1 555", 30, h);
		RecordedRequest r = server.takeRequest(5, TimeUnit.SECONDS);
		assertEquals("POST", r.getMethod());
		assertEquals("/api/dv/" + DeviceInfo.getDeviceId(app) + "/app1/authsms", r.getPath());
		assertEquals("mobile=%2B1+555&time=30", r.getBody().readUtf8());
		await(got, 1);
		PushClient.requestSmsAuth(app, "1", 1, h);
		await(got, 2);
		assertEquals(1, got.get(0).what);
		assertEquals("sent", got.get(0).obj);
		assertEquals(0, got.get(1).what);
		assertTrue(String.valueOf(got.get(1).obj).contains("500"));
	}

	/**
	 * Both calls use the same path ending in a 36-character id made of hex digits and dashes, so
	 * the device id stays stable. The body joins brand and model with @, sent as %40, and gives
	 * the screen as width*height.
	 */
	@Test
	public void statisticsPostsDeviceProfileWithSteadyDeviceId() throws Exception {
		ShadowBuild.setManufacturer("Made");
		ShadowBuild.setBrand("Brand");
		ShadowBuild.setModel("Model");
		ShadowBuild.setVersionRelease("15");
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		DisplayMetrics dm = app.getResources().getDisplayMetrics();
		server.enqueue(new MockResponse());
		server.enqueue(new MockResponse());
		PushClient.sendStatistics(app);
		RecordedRequest first = server.takeRequest(5, TimeUnit.SECONDS);
		PushClient.sendStatistics(app);
		RecordedRequest second = server.takeRequest(5, TimeUnit.SECONDS);
		assertTrue(first.getPath().matches("/api/statis/[-0-9a-f]{36}/app1"));
		assertEquals(first.getPath(), second.getPath());
		assertEquals("app=app1&os=android&ver=15&made=Made&brand=Brand%40Model&screen=" + dm.widthPixels + "*"
				+ dm.heightPixels + "&lang=en&country=US&zone=UTC", first.getBody().readUtf8());
		// Removed from the Bundle installed in setUp, so the next request sends an empty app
		// field.
		meta.remove("push_app_id");
		server.enqueue(new MockResponse().setResponseCode(404));
		PushClient.sendStatistics(app);
		assertTrue(server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8().startsWith("app=&os="));
		// The 404 shows up in the log only after some delay, so the log is polled for up to 5 s
		// before the assertion.
		for (long end = System.currentTimeMillis() + 5000; !ShadowLog.getLogsForTag("PushStatistics").toString().contains("HTTP 404") && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
		}
		assertTrue(ShadowLog.getLogsForTag("PushStatistics").toString().contains("HTTP 404"));
	}

	/**
	 * Polls every 20 ms and idles the main looper so Handler messages get delivered; gives up
	 * after 5 s without failing and leaves that to the later assertions.
	 */
	static void await(List<Message> got, int n) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 5000; got.size() < n && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
