package com.zenrofen.push.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Push server URLs: the manifest meta-data push_server_url followed by a path.
 */
final class UrlHelper {

	private UrlHelper() {
	}

	static String buildUrl(Context ctx, String path) {
		String base = null;
		try {
			Bundle meta = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).metaData;
			if (meta != null) {
				base = meta.getString("push_server_url");
			}
		} catch (PackageManager.NameNotFoundException e) {
			// no meta-data: no base
		}
		return base + path;
	}
}
