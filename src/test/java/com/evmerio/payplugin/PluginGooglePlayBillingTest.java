/*
 * Tests PluginGooglePlayBilling through SdkManager, using a fake in-app billing service bound by
 * Robolectric and a shadow that fixes the Play services availability result. Purchases are built
 * as JSON and signed with RSA keys; the plugin gets the public half of key, so data signed with
 * otherKey counts as forged. start() must run before pay or onActivityResult: it installs the fake
 * store, the plugin, the key and an observer that records onEarned calls into earned, while the
 * store records consumed tokens and the last payload.
 */
package com.evmerio.payplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.*;
import android.os.*;

import com.android.vending.billing.IInAppBillingService;
import com.evmerio.ISdkObserver;
import com.evmerio.framework.SdkManager;
import com.google.android.gms.common.GoogleApiAvailability;

import java.security.*;
import java.util.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PluginGooglePlayBillingTest.PlayServices.class)
public class PluginGooglePlayBillingTest
{
	/**
	 * Replaces the availability check with the static status that start() sets; the tests use 0
	 * for available and 1 for unavailable.
	 */
	@Implements(GoogleApiAvailability.class)
	public static class PlayServices
	{
		static int status;

		@Implementation
		protected int isGooglePlayServicesAvailable(Context c) { return status; }
	}

	static final int RC = PluginGooglePlayBilling.RC_REQUEST;
	/**
	 * A payload is this prefix, the order id, "::~::" and the extra data. For example, order o5
	 * with extra x5 gives PREFIX + "o5::~::x5", which the plugin is expected to split back into
	 * PurchaseInfo fields.
	 */
	static final String PREFIX = "SDKMNG_PAYLOAD_PREFIX::~::";
	final List<String> earned = new ArrayList<String>();
	/**
	 * Synchronized because the fake store's consumePurchase adds tokens on whatever thread the
	 * plugin calls it from.
	 */
	final List<String> consumed = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Parallel lists: the entry at index i of signatures signs the entry at index i of owned, and
	 * getPurchases hands both lists out.
	 */
	final ArrayList<String> owned = new ArrayList<String>(), signatures = new ArrayList<String>();
	final KeyPair key = newKey(), otherKey = newKey();
	String payload;
	Activity activity;
	SdkManager manager;

	class PlayStore extends IInAppBillingService.Stub
	{
		/**
		 * Answers 0 only for API version 3 with type inapp, and 3 for anything else.
		 */
		public int isBillingSupported(int v, String p, String type) { return v == 3 && "inapp".equals(type) ? 0 : 3; }
		public Bundle getPurchases(int v, String p, String type, String token)
		{
			Bundle b = new Bundle();
			b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", owned);
			b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return b;
		}
		public Bundle getBuyIntent(int v, String p, String sku, String type, String load)
		{
			// Captured so tests can check its format and build matching purchase data.
			payload = load;
			Bundle b = new Bundle();
			// The plugin is expected to launch this as an IntentSender, which the test reads back
			// as the last IntentSender request.
			b.putParcelable("BUY_INTENT", PendingIntent.getActivity(activity, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
			return b;
		}
		public int consumePurchase(int v, String p, String token) { consumed.add(token); return 0; }
		public Bundle getSkuDetails(int v, String p, String t, Bundle b) { return null; }
		public int stub(int v, String p, String t) { return 0; }
		public Bundle getBuyIntentToReplaceSkus(int v, String p, List<String> l, String s, String t, String d) { return null; }
		public Bundle getBuyIntentExtraParams(int v, String p, String s, String t, String d, Bundle b) { return null; }
		public Bundle getPurchaseHistory(int v, String p, String t, String c, Bundle b) { return null; }
		public int isBillingSupportedExtraParams(int v, String p, String t, Bundle b) { return 0; }
	}

	/**
	 * Declared to throw because the key fields call newKey, whose checked exception must propagate
	 * through the constructor.
	 */
	public PluginGooglePlayBillingTest() throws Exception {}

	static KeyPair newKey() throws Exception
	{
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		return g.generateKeyPair();
	}

	static String json(String sku, String load, String token) throws Exception
	{
		return new JSONObject().put("productId", sku).put("developerPayload", load).put("purchaseToken", token).toString();
	}

	static String sign(String data, KeyPair k) throws Exception
	{
		// SHA1withRSA over the UTF-8 bytes, Base64-encoded, the form the signature lists and
		// result intents carry here.
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(k.getPrivate());
		s.update(data.getBytes("UTF-8"));
		return Base64.getEncoder().encodeToString(s.sign());
	}

	void own(String sku, String load, String token, KeyPair k) throws Exception
	{
		owned.add(json(sku, load, token));
		signatures.add(sign(owned.get(owned.size() - 1), k));
	}

	void start(int playServices, boolean bindStore) throws Exception
	{
		// Set before anything is created; when bindStore is false, no service answers the billing
		// bind.
		PlayServices.status = playServices;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		if (bindStore)
			shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), new PlayStore());
		manager = new SdkManager(activity);
		manager.addPlugin(new PluginGooglePlayBilling());
		// The plugin receives the Base64 X.509 encoding of key's public half.
		manager.initGooglePay(Base64.getEncoder().encodeToString(key.getPublic().getEncoded()));
		manager.registerObserver(new ISdkObserver()
		{
			// Asserts that boolean results are delivered on the main looper.
			public void onEarned(String id, boolean ok) { assertSame(Looper.getMainLooper(), Looper.myLooper()); earned.add(id + ":" + ok); }
			public void onEarned(PurchaseInfo i) { earned.add(i.productId + "/" + i.orderId + "/" + i.extraData); }
		});
		manager.onCreate();
		// Runs one sleep-and-idle pass so that work posted during onCreate completes.
		waitFor(0);
	}

	/**
	 * A do-while, so at least one 20 ms sleep and main-looper idle happen even when events is 0.
	 * It stops after 5 s without failing and leaves that to the assertions that follow.
	 */
	void waitFor(int events) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 5000;
		do
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		} while (earned.size() < events && System.currentTimeMillis() < end);
	}

	/**
	 * Result intent with response code 0, the purchase data and its signature.
	 */
	Intent answer(String data, String signature)
	{
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	/**
	 * Of three owned purchases, only gem is signed with key and carries this app's payload prefix;
	 * forged has a bad signature and foreign a payload without the prefix. So only gem is earned,
	 * through both observer callbacks, and only t1 is consumed.
	 */
	@Test
	public void startUpConsumesOnlyVerifiedOwnPurchases() throws Exception
	{
		own("gem", PREFIX + "o1::~::x1", "t1", key);
		own("forged", PREFIX + "o2::~::x2", "t2", otherKey);
		own("foreign", "other app", "t3", key);
		start(0, true);
		waitFor(2);
		assertEquals("[gem:true, gem/o1/x1]", earned.toString());
		assertEquals("[t1]", consumed.toString());
	}

	/**
	 * pay should build the payload and launch the buy intent with RC, and a result with another
	 * request code is not claimed. A valid result earns gem and consumes t5. A cancel and a result
	 * signed with otherKey are still claimed, but each only yields ":false" and consumes nothing.
	 */
	@Test
	public void payRunsPurchaseFlowAndFailuresEarnNothing() throws Exception
	{
		start(0, true);
		manager.pay("o5", "gem", "1", "Gem", "x5");
		assertEquals(PREFIX + "o5::~::x5", payload);
		assertEquals(RC, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		assertFalse(manager.onActivityResult(7, Activity.RESULT_OK, null));
		String data = json("gem", payload, "t5");
		assertTrue(manager.onActivityResult(RC, Activity.RESULT_OK, answer(data, sign(data, key))));
		waitFor(2);
		assertEquals("[gem:true, gem/o5/x5]", earned.toString());

		manager.pay("o6", "gem", "1", "Gem", "x6");
		assertTrue(manager.onActivityResult(RC, Activity.RESULT_CANCELED, null));
		manager.pay("o7", "gem", "1", "Gem", "x7");
		data = json("gem", payload, "t7");
		assertTrue(manager.onActivityResult(RC, Activity.RESULT_OK, answer(data, sign(data, otherKey))));
		waitFor(0);
		assertEquals("[gem:true, gem/o5/x5, :false, :false]", earned.toString());
		assertEquals("[t5]", consumed.toString());
	}

	/**
	 * In variant 0 Play services are unavailable; in variant 1 they are available but no billing
	 * service is bound. Either way pay launches nothing, onActivityResult is not claimed, and the
	 * owned purchase is neither earned nor consumed.
	 */
	@Test
	public void withoutPlayServicesOrBillingServiceNothingIsSetUp() throws Exception
	{
		own("gem", PREFIX + "o1::~::x1", "t1", key);
		for (int variant = 0; variant < 2; variant++)
		{
			start(variant == 0 ? 1 : 0, false);
			manager.pay("o1", "gem", "1", "Gem", "x1");
			assertNull(shadowOf(activity).getLastIntentSenderRequest());
			String data = json("gem", PREFIX + "o1::~::x1", "t1");
			assertFalse(manager.onActivityResult(RC, Activity.RESULT_OK, answer(data, sign(data, key))));
		}
		assertNull(payload);
		// Joining the two lists' strings checks in one assertion that both are empty.
		assertEquals("[][]", earned.toString() + consumed);
	}
}
