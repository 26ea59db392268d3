package com.evmerio.payplugin.google_play_billing;

/**
 * Outcome of an In-app Billing operation: a response code (0 is success) and a message.
 */
public class IabResult
{

	private final int		mResponse;
	private final String	mMessage;

	public IabResult(int response, String message)
	{
		mResponse = response;
		mMessage = message + " (response: " + response + ")";
	}

	public boolean isSuccess()
	{
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	public String getMessage()
	{
		return mMessage;
	}

}
