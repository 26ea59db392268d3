package com.zenrofen.push.net;

/**
 * The outcome of one HttpRequest: the reply body, or the reason it failed.
 */
public interface HttpCallback {

	void onSuccess(String reply);

	void onFailure(String error);
}
