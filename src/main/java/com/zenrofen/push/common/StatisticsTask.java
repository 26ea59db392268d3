/*
 * Sends one device statistics report: the app id, the OS name and version, the manufacturer, the
 * brand and model, the screen size, the language, the country and the time zone. It goes to a path
 * keyed by the device id and the app id, and the reply is handled by a StatisticsCallback that is
 * given this task.
 */
package com.zenrofen.push.common;

import android.content.Context;

import com.zenrofen.push.net.HttpRequest;
import com.zenrofen.push.util.DeviceInfo;
import com.zenrofen.push.util.DeviceProperties;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

final class StatisticsTask implements Runnable {

	final Context appContext;

	StatisticsTask(Context appContext) {
		this.appContext = appContext;
	}

	@Override
	public void run() {
		String appId = DeviceInfo.getAppId(appContext);

		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("app", appId));

		params.add(new BasicNameValuePair("os", "android"));
		params.add(new BasicNameValuePair("ver", DeviceProperties.getOsVersion()));

		params.add(new BasicNameValuePair("made", DeviceProperties.getManufacturer()));
		// Brand and model are joined with @, so brand B and model M give B@M.
		params.add(new BasicNameValuePair("brand", DeviceProperties.getBrand() + "@" + DeviceProperties.getModel()));
		// Screen is the width and height in pixels from the current display metrics, written as
		// 1080*1920, for example.
		params.add(new BasicNameValuePair("screen", appContext.getResources().getDisplayMetrics().widthPixels + "*" + appContext.getResources().getDisplayMetrics().heightPixels));

		params.add(new BasicNameValuePair("lang", DeviceProperties.getLanguage(appContext)));
		params.add(new BasicNameValuePair("country", DeviceProperties.getCountry(appContext)));
		params.add(new BasicNameValuePair("zone", DeviceProperties.getTimeZone(appContext)));

		// For device id D and app id A, the path is /api/statis/D/A, and UrlHelper adds the base
		// URL.
		String path = String.format("/api/statis/%s/%s", DeviceInfo.getDeviceId(appContext), appId);
		String url = UrlHelper.buildUrl(appContext, path);
		HttpRequest request = new HttpRequest(url, params, new StatisticsCallback(this));
		request.send();
	}
}
