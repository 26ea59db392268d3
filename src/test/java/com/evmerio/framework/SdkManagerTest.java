/*
 * Tests how SdkManager passes calls on to its plugins, using Recorder: a plugin that appends
 * "name.callback" entries to the shared calls list and returns its handles flag from each boolean
 * callback, so the list's order shows which plugins were reached. Further tests cover chaining of
 * the default uncaught-exception handler, manifest meta-data lookups, observer registration,
 * account setup and the orientation and debug settings.
 */
package com.evmerio.framework;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.evmerio.ISdkAccount;
import com.evmerio.ISdkManager;
import com.evmerio.ISdkObserver;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkManagerTest
{
	/**
	 * Shared by every Recorder in a test; the whole list is compared in order.
	 */
	final List<String>	calls	= new ArrayList<String>();
	final SdkManager	manager	= new SdkManager(RuntimeEnvironment.getApplication());

	/**
	 * handles is what onLog, onShowAd and onActivityResult return; the tests expect the manager to
	 * stop asking further plugins once one of them returns true.
	 */
	class Recorder extends PluginBase
	{
		final String name;
		final boolean handles;

		Recorder(String name, boolean handles) { this.name = name; this.handles = handles; }

		public void onCreate() { calls.add(name + ".create"); }
		public void onStart() { calls.add(name + ".start"); }
		public void onStop() { calls.add(name + ".stop"); }
		public void onDestroy() { calls.add(name + ".destroy"); }
		public void onActivityResume(android.app.Activity a) { calls.add(name + ".resume"); }
		public void onActivityPause(android.app.Activity a) { calls.add(name + ".pause"); }
		public boolean onLog(String msg) { calls.add(name + ".log:" + msg); return handles; }
		public boolean onShowAd(int type) { calls.add(name + ".ad"); return handles; }
		public boolean onActivityResult(int r, int c, Intent d) { calls.add(name + ".result"); return handles; }
		public void onPay(String cp, String id, String p, String n, String e) { calls.add(name + ".pay"); }
		public void onAcknowledgePayOrder() { calls.add(name + ".ack"); }
		public void onEvent(String e, java.util.Map<String, Object> p) { calls.add(name + ".event"); }
		/**
		 * Returns an account whose uid is the plugin name followed by uid, e.g. "a" and "u1" give
		 * "au1".
		 */
		public ISdkAccount initUserAccount(final String uid) { return () -> name + uid; }
	}

	/**
	 * Plugin a handles calls and b does not. Void callbacks reach both in the order they were
	 * added, while log, showAd and onActivityResult stop at a, so onActivityResult reports true.
	 */
	@Test
	public void pluginsGetLifecycleInOrderAndChainsStopAtHandler()
	{
		manager.addPlugin(new Recorder("a", true));
		manager.addPlugin(new Recorder("b", false));
		manager.onCreate(); manager.onStart(); manager.onActivityResume(null); manager.onActivityPause(null); manager.onStop();
		manager.log("x"); manager.showAd(1); assertTrue(manager.onActivityResult(1, 2, null));
		manager.pay("o", "p", "1", "n", "e"); manager.acknowledgePayOrder(); manager.onEvent("e", null);
		manager.onDestroy();
		assertEquals("[a.create, b.create, a.start, b.start, a.resume, b.resume, a.pause, b.pause, a.stop, b.stop, "
			+ "a.log:x, a.ad, a.result, a.pay, b.pay, a.ack, b.ack, a.event, b.event, a.destroy, b.destroy]", calls.toString());
	}

	/**
	 * onCreate is expected to install a handler that first sends the crash text through the log
	 * chain and then passes the throwable to the handler installed before it; onDestroy is
	 * expected to put that earlier handler back.
	 */
	@Test
	public void crashGoesToLogChainThenPreviousHandler() throws Exception
	{
		final List<Throwable> previous = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		Thread.UncaughtExceptionHandler before = (t, e) -> previous.add(e);
		Thread.setDefaultUncaughtExceptionHandler(before);
		manager.addPlugin(new Recorder("a", false));
		manager.onCreate();
		Thread thread = new Thread(() -> { throw new IllegalStateException("boom"); });
		thread.start();
		thread.join();
		manager.onDestroy();
		// Index 1 is checked because index 0 is a.create; the logged text starts with the
		// exception's toString().
		assertTrue(calls.get(1).startsWith("a.log:java.lang.IllegalStateException: boom"));
		assertEquals("boom", previous.get(0).getMessage());
		assertSame(before, Thread.getDefaultUncaughtExceptionHandler());
		// Restores the JVM's handler so later tests do not inherit the test lambda.
		Thread.setDefaultUncaughtExceptionHandler(original);
	}

	/**
	 * Missing meta-data keys read as null for strings and 0 for ints, and an unregistered observer
	 * receives no further onEarned calls.
	 */
	@Test
	public void metaValuesObserversAccountsAndSettings()
	{
		Application app = RuntimeEnvironment.getApplication();
		Bundle meta = new Bundle();
		meta.putString("name", "value");
		meta.putInt("count", 7);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
		assertEquals("value", manager.getMetaValue("name"));
		assertEquals(7, manager.getMetaIntValue("count"));
		assertNull(manager.getMetaValue("missing"));
		assertEquals(0, manager.getMetaIntValue("missing"));

		final List<String> earned = new ArrayList<String>();
		ISdkObserver observer = new ISdkObserver()
		{
			public void onEarned(String id, boolean ok) { earned.add(id + ok); }
			public void onEarned(PurchaseInfo info) { earned.add(info.orderId); }
		};
		manager.registerObserver(observer);
		manager.getSdkObserver().onEarned("sku", true);
		ISdkObserver.PurchaseInfo info = new ISdkObserver.PurchaseInfo();
		info.orderId = "order";
		manager.getSdkObserver().onEarned(info);
		manager.unregisterObserver(observer);
		manager.getSdkObserver().onEarned("later", false);
		assertEquals("[skutrue, order]", earned.toString());

		manager.addPlugin(new Recorder("a", false));
		// Account uids come from the plugins' initUserAccount. After a second call the list holds
		// one entry, and the object returned by the first call then reports "au2".
		SdkAccountMgr account = (SdkAccountMgr) manager.initAccount("u1");
		assertEquals("u1", account.getUid());
		assertEquals("au1", account.getAccounts().get(0).getUid());
		assertEquals(1, ((SdkAccountMgr) manager.initAccount("u2")).getAccounts().size());
		assertEquals("au2", account.getAccounts().get(0).getUid());

		// An orientation of 5 is read back as portrait, while the landscape constant is kept.
		manager.setOrientation(5);
		assertEquals(ISdkManager.SCREEN_ORIENTATION_PORTRAIT, manager.getOrientation());
		manager.setOrientation(ISdkManager.SCREEN_ORIENTATION_LANDSCAPE);
		assertEquals(ISdkManager.SCREEN_ORIENTATION_LANDSCAPE, manager.getOrientation());
		manager.setDebuggable(true);
		assertTrue(manager.isDebuggable());
	}
}
