package com.zenrofen.push.common;

import android.os.Message;

import com.zenrofen.push.net.HttpCallback;

/**
 * Hands the authsms reply to the task's handler: what 1 with the reply, or what 0 with the error.
 */
final class SmsAuthCallback implements HttpCallback {

	private final SmsAuthTask task;

	SmsAuthCallback(SmsAuthTask task) {
		this.task = task;
	}

	@Override
	public void onSuccess(String reply) {
		Message.obtain(task.callbackHandler, 1, reply).sendToTarget();
	}

	@Override
	public void onFailure(String error) {
		Message.obtain(task.callbackHandler, 0, error).sendToTarget();
	}
}
