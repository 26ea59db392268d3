/*
 * Parses the purchase JSON once in the constructor and keeps the raw text and signature next to
 * three values read from it; after that, the getters and toString only return stored values.
 */
package com.evmerio.payplugin.google_play_billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase, as the Play Store returns it (INAPP_PURCHASE_DATA).
 */
public class Purchase
{

	final String			mOriginalJson;
	final String			mSignature;
	private final String	mSku;
	private final String	mDeveloperPayload;
	private final String	mToken;

	public Purchase(String json, String signature) throws JSONException
	{
		JSONObject o = new JSONObject(json);
		mOriginalJson = json;
		mSignature = signature;
		// optString gives an empty string when a key is absent, so a missing field reads as ""
		// rather than null; malformed JSON throws from the line above instead.
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
	}

	public String getSku()
	{
		return mSku;
	}

	public String getDeveloperPayload()
	{
		return mDeveloperPayload;
	}

	public String getToken()
	{
		return mToken;
	}

	@Override
	public String toString()
	{
		return "Purchase: " + mOriginalJson;
	}

}
