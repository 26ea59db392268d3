package com.zenrofen.push.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.UUID;

/**
 * The app id from the manifest meta-data push_app_id, and a device id made once and kept.
 */
public final class DeviceInfo {

	private static final String PREFS = "zenrofen_push";
	private static final String KEY_DEVICE_ID = "device_id";

	private DeviceInfo() {
	}

	public static String getAppId(Context ctx) {
		return getMetaValue(ctx, "push_app_id");
	}

	/** A string from the host app's manifest meta-data, or null. */
	public static String getMetaValue(Context ctx, String name) {
		try {
			Bundle meta = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).metaData;
			return meta == null ? null : meta.getString(name);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static synchronized String getDeviceId(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString(KEY_DEVICE_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_DEVICE_ID, id).commit();
		}
		return id;
	}
}
