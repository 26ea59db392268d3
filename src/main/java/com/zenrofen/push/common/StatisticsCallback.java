/*
 * Logs a statistics report's reply or error, prefixing each line with the package name of the
 * task's application context; it only reads from the task and changes nothing.
 */
package com.zenrofen.push.common;

import android.util.Log;

import com.zenrofen.push.net.HttpCallback;

/**
 * Logs the outcome of a statistics report.
 */
final class StatisticsCallback implements HttpCallback {

	private static final String TAG = "PushStatistics";

	private final StatisticsTask task;

	StatisticsCallback(StatisticsTask task) {
		this.task = task;
	}

	@Override
	public void onSuccess(String reply) {
		Log.d(TAG, "statistics sent for " + task.appContext.getPackageName() + ": " + reply);
	}

	@Override
	public void onFailure(String error) {
		Log.e(TAG, "statistics failed for " + task.appContext.getPackageName() + ": " + error);
	}
}
