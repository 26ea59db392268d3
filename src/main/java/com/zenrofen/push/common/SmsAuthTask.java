/*
 * Sends a mobile number and a send time as name-value parameters to an authsms path built from the
 * device id and the app id. UrlHelper adds the base URL. The reply goes to an SmsAuthCallback that
 * is given this task, and the task also carries the callback handler.
 */
package com.zenrofen.push.common;

import android.content.Context;
import android.os.Handler;

import com.zenrofen.push.net.HttpRequest;
import com.zenrofen.push.util.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

final class SmsAuthTask implements Runnable {

	final String mobileNumber;
	final int sendTime;
	final Context context;
	final Handler callbackHandler;

	SmsAuthTask(String mobileNumber, int sendTime, Context context, Handler callbackHandler) {
		this.mobileNumber = mobileNumber;
		this.sendTime = sendTime;
		this.context = context;
		this.callbackHandler = callbackHandler;
	}

	@Override
	public void run() {
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("mobile", this.mobileNumber));
		// The send time is sent as its decimal string, so 30 becomes "30".
		params.add(new BasicNameValuePair("time", String.valueOf(this.sendTime)));

		String appKey = DeviceInfo.getAppId(context);
		// With device id D and app id A, the path is /api/dv/D/A/authsms.
		String path = String.format("/api/dv/%s/%s/authsms", DeviceInfo.getDeviceId(context), appKey);

		String url = UrlHelper.buildUrl(context, path);
		HttpRequest request = new HttpRequest(url, params, new SmsAuthCallback(this));
		request.send();
	}
}
