/*
 * Sells Google Play in-app products through IabHelper and reports each consumed purchase to the
 * manager's observer. onCreate checks Play services, builds the helper with the key the manager
 * holds and starts asynchronous setup; on success it queries owned purchases and consumes each one
 * whose payload carries the expected prefix. onPay launches a purchase flow whose result returns
 * through onActivityResult; the purchase listener then consumes the item and the consume listener
 * reports it. The three listeners share mHelper and each returns early when it is null.
 */
package com.evmerio.payplugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.evmerio.ISdkObserver;
import com.evmerio.framework.PluginBase;
import com.evmerio.payplugin.google_play_billing.IabHelper;
import com.evmerio.payplugin.google_play_billing.IabResult;
import com.evmerio.payplugin.google_play_billing.Inventory;
import com.evmerio.payplugin.google_play_billing.Purchase;

import java.util.List;

/**
 * Google Play billing
 * 
 * <pre>
 * 不要混淆这些
 * -keep class com.android.vending.billing.IInAppBillingService {  
 * *;   
 * } 
 * -keep class com.evmerio.payplugin.PluginGooglePlayBilling.PayLoad {
 * *;
 * }
 * </pre>
 */
public class PluginGooglePlayBilling extends PluginBase
{

	public static final String	TAG					= "PluginGooglePlayBilling";

	// (arbitrary) request code for the purchase flow
	static final int			RC_REQUEST			= 10001;

	private IabHelper			mHelper				= null;
	private IabHelper.QueryInventoryFinishedListener	mGotInventoryListener	= new IabHelper.QueryInventoryFinishedListener()
																			{
																				public void onQueryInventoryFinished(IabResult result, Inventory inventory)
																				{
																					// A null result or helper logs and stops; this
																					// listener never reports to the observer itself.
																					if (result == null || mHelper == null)
																					{
																						Log.e(TAG, "PluginGooglePlayBilling.onQueryInventoryFinished error");
																						return;
																					}

																					Log.d(TAG, "PluginGooglePlayBilling.onQueryInventoryFinished: " + result.isSuccess());
																					if (result.isFailure())
																					{
																						Log.e(TAG, "PluginGooglePlayBilling.onQueryInventoryFinished error: " + result.getMessage());
																						return;
																					}

																					// Purchases still owned from earlier sessions are
																					// consumed here, so a purchase that was not consumed
																					// before is reported on the next start; purchases
																					// without the payload prefix are left alone.
																					List<Purchase> purchaseList = inventory.getAllPurchases();
																					for (int i = 0; i < purchaseList.size(); i++)
																					{
																						Purchase purchase = purchaseList.get(i);
																						if (null != purchase && verifyDeveloperPayload(purchase))
																						{
																							Log.d(TAG, "PluginGooglePlayBilling.onQueryInventoryFinished.consumeAsync: " + purchase.toString());
																							// mConsumeFinishedListener is declared further down,
																							// but it is read when this callback runs, after the
																							// object is built, so it is already set.
																							mHelper.consumeAsync(purchase, mConsumeFinishedListener);
																						}
																					}

																				}

																			};

	private IabHelper.OnIabPurchaseFinishedListener	mPurchaseFinishedListener	= new IabHelper.OnIabPurchaseFinishedListener()
																			{
																				public void onIabPurchaseFinished(IabResult result, Purchase purchase)
																				{
																					if (result == null || mHelper == null)
																					{
																						Log.e(TAG, "PluginGooglePlayBilling.onIabPurchaseFinished error");
																						// Each failure path reports the sale as not earned
																						// with no product id, so the observer cannot tell
																						// which product failed.
																						cancelPay("");
																						return;
																					}

																					Log.d(TAG, "PluginGooglePlayBilling.onIabPurchaseFinished, " + result.isSuccess() + ", purchase: " + purchase);
																					if (result.isFailure())
																					{
																						Log.e(TAG, "PluginGooglePlayBilling.onIabPurchaseFinished error: " + result.getMessage());
																						cancelPay("");
																					}
																					else if (null == purchase || !verifyDeveloperPayload(purchase))
																					{
																						// A purchase without the payload prefix counts as
																						// failed and is not consumed.
																						Log.e(TAG, "PluginGooglePlayBilling.onIabPurchaseFinished error: verifyDeveloperPayload");
																						cancelPay("");
																					}
																					else
																					{
																						// Consuming lets the product be bought again and
																						// leads to onConsumeFinished, which reports the
																						// sale.
																						mHelper.consumeAsync(purchase, mConsumeFinishedListener);
																					}
																				}
																			};

	private IabHelper.OnConsumeFinishedListener	mConsumeFinishedListener	= new IabHelper.OnConsumeFinishedListener()
																			{
																				@Override
																				public void onConsumeFinished(Purchase purchase, IabResult result)
																				{
																					// mManager is checked because the observer is
																					// fetched through it.
																					if (result == null || purchase == null || mHelper == null || mManager == null)
																					{
																						Log.e(TAG, "PluginGooglePlayBilling.onConsumeFinished error");
																						return;
																					}
																					Log.d(TAG, "PluginGooglePlayBilling.onConsumeFinished: " + result.isSuccess() + ", " + purchase);
																					if (!result.isSuccess())
																					{
																						Log.e(TAG, "PluginGooglePlayBilling.onConsumeFinished error: " + result.getMessage());
																					}
																					else
																					{
																						ISdkObserver sdkObserver = mManager.getSdkObserver();
																						if (sdkObserver != null)
																						{
																							// The observer hears about each successful consume
																							// twice: first by product id and success flag, then
																							// with a PurchaseInfo carrying the order id and
																							// extra data from the payload.
																							sdkObserver.onEarned(purchase.getSku(), result.isSuccess());

																							// A payload that does not split into three parts
																							// gives empty order id and extra data instead of
																							// failing.
																							PayLoad payload = PayLoad.parse(purchase.getDeveloperPayload());
																							ISdkObserver.PurchaseInfo pinfo = new ISdkObserver.PurchaseInfo();
																							pinfo.productId = purchase.getSku();
																							pinfo.orderId = payload.orderId;
																							pinfo.extraData = payload.extraInfo;
																							sdkObserver.onEarned(pinfo);
																						}
																					}
																				}
																			};

	public PluginGooglePlayBilling() throws ClassNotFoundException
	{
		// Construction fails with ClassNotFoundException when the billing service interface class
		// is absent, so the plugin can be left out.
		super("com.android.vending.billing.IInAppBillingService");
	}

	@Override
	public void onCreate()
	{
		int statuscode;
		try
		{
			/*
			 *确认支持 google play services 
			 */
			statuscode = GoogleApiAvailability
				.getInstance().isGooglePlayServicesAvailable(getContext());
			
			// Without Play services the helper is never built, so onPay later does nothing and
			// onActivityResult returns false for this plugin.
			if (statuscode != ConnectionResult.SUCCESS)
			{
				Log.e("statuscode", statuscode + "");
				return;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			return;
		}

		// The key comes from initGooglePay, which therefore has to run before the manager
		// dispatches onCreate.
		String base64EncodedPublicKey = mManager.getGpBase64Key();
		Log.d(TAG, "PluginGooglePlayBilling.onCreate: " + base64EncodedPublicKey);
		mHelper = new IabHelper(getContext(), base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set
		// this to false).
		mHelper.enableDebugLogging(this.isDebuggable());

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
			public void onIabSetupFinished(IabResult result)
			{
				if (result == null || mHelper == null)
				{
					Log.e(TAG, "PluginGooglePlayBilling.onIabSetupFinished error");
					return;
				}
				Log.d(TAG, "PluginGooglePlayBilling.onIabSetupFinished: " + result.isSuccess());
				if (!result.isSuccess())
				{
					Log.e(TAG, "PluginGooglePlayBilling.onIabSetupFinished error: " + result.getMessage());
					return;
				}

				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
	}

	@Override
	public void onDestroy()
	{
		Log.d(TAG, "onDestroy");
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "PluginGooglePlayBilling.onActivityResult: " + requestCode + "," + resultCode + "," + data);

		// Before the helper exists, false lets the manager offer the result to other plugins.
		if (mHelper == null)
			return false;

		// Pass on the activity result to the helper for handling
		boolean handleResult = mHelper.handleActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "PluginGooglePlayBilling.onActivityResult: " + handleResult);
		// true stops the manager from offering this result to later plugins.
		return handleResult;
	}

	@Override
	public void onPay(String orderId, String productID, Double price, String currencyType, String productName, Double virtualCoinCount, String payType, String extInfo)
	{
		// Order id, product id, price, product name and extra info go on to the older overload;
		// Double.toString turns 4.99 into 4.99 and 5.0 into 5.0.
		this.onPay(orderId, productID, price.toString(), productName, extInfo);
	}

	@Override
	public void onPay(String cp, String productID, String priceM, String productName, String extInfo)
	{
		Log.d(TAG, "PluginGooglePlayBilling.onPay: " + productID);
		// The purchase flow needs an Activity, so the manager must have been built with an
		// Activity context for purchases to start.
		if (!(this.getContext() instanceof Activity))
		{
			Log.e(TAG, "PluginGooglePlayBilling.onPay error");
			return;
		}

		if (mHelper == null)
		{
			Log.e(TAG, "PluginGooglePlayBilling.onPay mHelper == null");
			return;
		}
		// The order id rides in the developer payload so the consume listener can recover it; when
		// called from the newer onPay, cp holds that order id.
		mHelper.launchPurchaseFlow((Activity) this.getContext(), productID, RC_REQUEST, mPurchaseFinishedListener, new PayLoad(cp, extInfo).generateString());
	}

	/**
	 * Verifies the developer payload of a purchase.
	 */
	private boolean verifyDeveloperPayload(Purchase p)
	{
		String payload = p.getDeveloperPayload();

		// Accepts any payload that starts with the prefix written by PayLoad.generateString.
		return payload != null && PayLoad.isValidPayLoadString(payload);
	}

	private void cancelPay(String purchaseId)
	{
		ISdkObserver sdkObserver = mManager.getSdkObserver();
		if (sdkObserver != null)
		{
			sdkObserver.onEarned(purchaseId, false);
		}
	}

	private static class PayLoad
	{
		public String						orderId;
		public String						extraInfo;

		static final String					PAY_LOAD_PREFIX	= "SDKMNG_PAYLOAD_PREFIX";
		static final String					PAY_LOAD_SPLITER	= "::~::";

		public PayLoad(String orderId, String extInfo)
		{
			this.orderId = orderId;
			this.extraInfo = extInfo;
		}

		public String generateString()
		{
			// Example: order A1 with extra gold gives SDKMNG_PAYLOAD_PREFIX::~::A1::~::gold.
			return PAY_LOAD_PREFIX + PAY_LOAD_SPLITER + orderId + PAY_LOAD_SPLITER + extraInfo;
		}

		public static PayLoad parse(String payloadString)
		{
			// The limit of 3 keeps later separators inside the extra info:
			// prefix::~::A1::~::x::~::y gives order A1 and extra x::~::y.
			String[] payloads = payloadString.split(PAY_LOAD_SPLITER, 3);
			return 3 == payloads.length ? new PayLoad(payloads[1], payloads[2]) : new PayLoad("", "");
		}

		public static boolean isValidPayLoadString(String payloadString)
		{
			return payloadString.startsWith(PAY_LOAD_PREFIX);
		}
	}

}
