package com.zenrofen.push.common;

import android.content.Context;
import android.os.Handler;

/**
 * The push client's entry: each call runs its task on a new thread.
 */
public final class PushClient {

	private PushClient() {
	}

	/** Asks for an SMS code; the handler gets what 1 with the reply, or what 0 with the error. */
	public static void requestSmsAuth(Context ctx, String mobile, int sendTime, Handler handler) {
		new Thread(new SmsAuthTask(mobile, sendTime, ctx.getApplicationContext(), handler)).start();
	}

	/** Sends the device profile report. */
	public static void sendStatistics(Context ctx) {
		new Thread(new StatisticsTask(ctx.getApplicationContext())).start();
	}
}
