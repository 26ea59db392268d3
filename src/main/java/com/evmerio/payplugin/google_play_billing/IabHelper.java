/*
 * Runs purchases through the billing service bound over AIDL. startSetup must leave mSetupDone
 * true before queryInventoryAsync, launchPurchaseFlow or consumeAsync do anything; otherwise they
 * log and return, and their listener is never called. A purchase spans two calls:
 * launchPurchaseFlow stores the request code and listener, and handleActivityResult, fed from the
 * host activity, matches them and finishes the flow. The service reference is volatile because
 * binder callbacks set it on the main thread while worker threads read it.
 */
package com.evmerio.payplugin.google_play_billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * In-app Billing v3 (API version 3, type "inapp") over the Play Store's IInAppBillingService.
 * Listeners are called on the main thread; inventory and consume calls run on a worker thread.
 * A purchase whose signature does not verify against the public key is never handed on.
 */
public class IabHelper
{

	static final String			TAG										= "IabHelper";

	static final int			API_VERSION								= 3;
	static final String			ITEM_TYPE_INAPP							= "inapp";

	/**
	 * Codes returned by the service, where 0 is success; the helper's own failure codes below are
	 * negative, keeping them apart from these.
	 */
	static final int			BILLING_RESPONSE_RESULT_OK				= 0;
	static final int			BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE	= 3;
	static final int			IABHELPER_REMOTE_EXCEPTION				= -1001;
	static final int			IABHELPER_BAD_RESPONSE					= -1002;
	static final int			IABHELPER_VERIFICATION_FAILED			= -1003;
	static final int			IABHELPER_SEND_INTENT_FAILED			= -1004;
	static final int			IABHELPER_USER_CANCELLED				= -1005;

	/**
	 * Keys of the Bundles and Intent extras the service returns.
	 */
	static final String			RESPONSE_CODE							= "RESPONSE_CODE";
	static final String			BUY_INTENT								= "BUY_INTENT";
	static final String			INAPP_PURCHASE_DATA						= "INAPP_PURCHASE_DATA";
	static final String			INAPP_DATA_SIGNATURE					= "INAPP_DATA_SIGNATURE";
	static final String			INAPP_PURCHASE_DATA_LIST				= "INAPP_PURCHASE_DATA_LIST";
	static final String			INAPP_DATA_SIGNATURE_LIST				= "INAPP_DATA_SIGNATURE_LIST";
	static final String			INAPP_CONTINUATION_TOKEN				= "INAPP_CONTINUATION_TOKEN";

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context					mContext;
	private final String					mSignatureBase64;
	private final Handler					mHandler	= new Handler(Looper.getMainLooper());
	private boolean							mDebugLog	= false;
	private volatile IInAppBillingService	mService	= null;
	private boolean							mSetupDone	= false;
	/**
	 * Only one purchase can be pending at a time: a second launchPurchaseFlow overwrites these
	 * before the first result arrives.
	 */
	private int								mRequestCode;
	private OnIabPurchaseFinishedListener	mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey)
	{
		// Keeps the application context, so a helper built from an activity does not hold that
		// activity through the binding.
		mContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable)
	{
		mDebugLog = enable;
	}

	/**
	 * Binds the Play Store's billing service and checks that it supports "inapp" at API version 3.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		logDebug("Starting in-app billing setup.");
		ServiceConnection conn = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				// A null binder means no service: setup fails and mService stays null.
				mService = service == null ? null : IInAppBillingService.Stub.asInterface(service);
				if (mService == null)
				{
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable"));
					return;
				}
				IabResult result;
				try
				{
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					// Setup counts as done only for response 0. Any other code, such as 3, still
					// reaches the listener, with mSetupDone left false.
					mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
					result = new IabResult(response, mSetupDone ? "Setup successful" : "In-app billing v3 not supported");
				} catch (RemoteException e)
				{
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing");
				}
				listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				logDebug("Billing service disconnected.");
				// Clearing both makes later calls refuse until onServiceConnected runs again. If
				// the system reconnects, the setup listener is called a second time.
				mService = null;
				mSetupDone = false;
			}
		};

		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// The explicit package limits the bind to the Play Store's billing service.
		intent.setPackage("com.android.vending");
		// A false return means no service matched, and the listener hears at once; otherwise the
		// result arrives later in onServiceConnected.
		if (!mContext.bindService(intent, conn, Context.BIND_AUTO_CREATE))
		{
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device"));
		}
	}

	/**
	 * Fetches the owned purchases on a worker thread; only those whose signature verifies are kept.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
	{
		// Without setup this returns at once and the listener is never called.
		if (!checkSetupDone("queryInventory"))
			return;
		new Thread(new Runnable()
		{
			public void run()
			{
				final Inventory inventory = new Inventory();
				// The whole paged query runs off the main thread, since each getPurchases is a
				// blocking remote call.
				final IabResult result = queryPurchases(inventory);
				mHandler.post(new Runnable()
				{
					public void run()
					{
						listener.onQueryInventoryFinished(result, inventory);
					}
				});
			}
		}).start();
	}

	private IabResult queryPurchases(Inventory inventory)
	{
		// Null asks for the first page; each later page uses the token the previous page returned.
		String continueToken = null;
		try
		{
			do
			{
				Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
				int response = getResponseCode(owned);
				// A failing page ends the query, and purchases from earlier pages stay in the
				// inventory passed in.
				if (response != BILLING_RESPONSE_RESULT_OK)
					return new IabResult(response, "Error refreshing inventory");
				ArrayList<String> dataList = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
				ArrayList<String> signatureList = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
				// Data and signatures pair by index, so lists of unequal length are rejected
				// outright.
				if (dataList == null || signatureList == null || dataList.size() != signatureList.size())
					return new IabResult(IABHELPER_BAD_RESPONSE, "Bad response: purchase lists missing");
				for (int i = 0; i < dataList.size(); i++)
				{
					Purchase purchase = new Purchase(dataList.get(i), signatureList.get(i));
					// A bad signature drops only that purchase and the query still succeeds.
					// Example: three owned items, one with a bad signature, give two purchases and
					// an OK result.
					if (verifyPurchase(purchase))
						inventory.addPurchase(purchase);
					else
						Log.w(TAG, "Purchase signature verification FAILED, not added: " + purchase);
				}
				// A null or empty token ends the loop. One page with a token followed by one
				// without makes two calls.
				continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
			} while (!TextUtils.isEmpty(continueToken));
		} catch (RemoteException e)
		{
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while refreshing inventory");
		} catch (JSONException e)
		{
			// Purchase data that does not parse as JSON fails the whole query, and no later page
			// is fetched.
			return new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data");
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful");
	}

	/**
	 * Asks the Play Store for a buy intent and starts it; the answer comes to {@link #handleActivityResult}.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		if (!checkSetupDone("launchPurchaseFlow"))
			return;
		try
		{
			logDebug("Constructing buy intent for " + sku);
			// extraData is sent to the service along with the buy request.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buyIntentBundle);
			// A refused request calls the listener at once with no purchase and stores nothing.
			if (response != BILLING_RESPONSE_RESULT_OK)
			{
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
			// Stored before the activity starts, so handleActivityResult can match the result.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// The empty fill-in Intent and zero flags, mask and extra flags leave the buy intent
			// as the service built it.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e)
		{
			// Cleared so that a later result with the same request code is not taken as this
			// purchase.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent"), null);
		} catch (RemoteException e)
		{
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * @return false if this result is not the answer to a purchase flow this helper started
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returns false without touching anything for another request code, or when no flow is
		// pending.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before any callback, so each flow ends once; a second result with the same code
		// returns false.
		mPurchaseListener = null;

		// With no data the response defaults to 0, but the missing purchase data then fails a
		// RESULT_OK result as a bad response.
		int response = data == null ? BILLING_RESPONSE_RESULT_OK : getResponseCode(data.getExtras());
		String purchaseData = data == null ? null : data.getStringExtra(INAPP_PURCHASE_DATA);
		String signature = data == null ? null : data.getStringExtra(INAPP_DATA_SIGNATURE);
		logDebug("Purchase result: " + resultCode + ", response " + response);

		// Checks run in this order: result code, response code, data present, parse, signature.
		// Example: RESULT_OK with response 0 and both strings present, but a bad signature, gives
		// -1003 and no purchase.
		if (resultCode != Activity.RESULT_OK)
		{
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "Purchase cancelled or failed"), null);
		}
		else if (response != BILLING_RESPONSE_RESULT_OK)
		{
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item"), null);
		}
		else if (purchaseData == null || signature == null)
		{
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Purchase data or signature missing"), null);
		}
		else
		{
			try
			{
				Purchase purchase = new Purchase(purchaseData, signature);
				if (verifyPurchase(purchase))
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
				else
					listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for " + purchase.getSku()), null);
			} catch (JSONException e)
			{
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data"), null);
			}
		}
		// True whenever the result belonged to the pending flow, whatever its outcome.
		return true;
	}

	/**
	 * Consumes a purchase on a worker thread.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		if (!checkSetupDone("consume"))
			return;
		new Thread(new Runnable()
		{
			public void run()
			{
				IabResult r;
				try
				{
					// An empty token fails with a bad response without calling the service.
					int response = TextUtils.isEmpty(purchase.getToken()) ? IABHELPER_BAD_RESPONSE
						: mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					// The service's code is passed through, and only 0 reads as success.
					r = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku()
						: "Error consuming sku " + purchase.getSku());
				} catch (RemoteException e)
				{
					r = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
				}
				final IabResult result = r;
				mHandler.post(new Runnable()
				{
					public void run()
					{
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	/**
	 * SHA1withRSA check of the purchase data against the base64 X.509 public key.
	 */
	boolean verifyPurchase(Purchase purchase)
	{
		// With no key or no signature nothing verifies, so every purchase is rejected.
		if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(purchase.mSignature))
			return false;
		try
		{
			// The key is decoded on each call. Bad base64 raises IllegalArgumentException, which
			// is caught below as a failed check.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signature covers the exact original JSON string as UTF-8 bytes, not a
			// re-serialised form.
			sig.update(purchase.mOriginalJson.getBytes(StandardCharsets.UTF_8));
			return sig.verify(Base64.decode(purchase.mSignature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e)
		{
			Log.e(TAG, "Signature verification error: " + e);
			return false;
		}
	}

	private boolean checkSetupDone(String operation)
	{
		if (!mSetupDone)
			Log.e(TAG, "Billing not set up, cannot perform " + operation);
		return mSetupDone;
	}

	private static int getResponseCode(Bundle b)
	{
		Object o = b == null ? null : b.get(RESPONSE_CODE);
		// A missing key or Bundle counts as 0, success; an Integer or Long gives its int value;
		// any other type gives a bad response. Example: Long 7 gives 7, and a String gives -1002.
		return o instanceof Number ? ((Number) o).intValue() : o == null ? BILLING_RESPONSE_RESULT_OK : IABHELPER_BAD_RESPONSE;
	}

	private void logDebug(String msg)
	{
		// Active only after enableDebugLogging(true).
		if (mDebugLog)
			Log.d(TAG, msg);
	}

}
