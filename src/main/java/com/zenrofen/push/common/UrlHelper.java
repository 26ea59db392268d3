package com.zenrofen.push.common;

import android.content.Context;

import com.zenrofen.push.util.DeviceInfo;

/**
 * Push server URLs: the manifest meta-data push_server_url followed by a path.
 */
final class UrlHelper {

	private UrlHelper() {
	}

	static String buildUrl(Context ctx, String path) {
		return DeviceInfo.getMetaValue(ctx, "push_server_url") + path;
	}
}
