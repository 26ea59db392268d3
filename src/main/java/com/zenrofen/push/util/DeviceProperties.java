/*
 * Static getters for the build's OS version, maker, brand and model, the language and country of
 * the context's first configured locale, and the default time zone id.
 */
package com.zenrofen.push.util;

import android.content.Context;
import android.os.Build;

import java.util.Locale;
import java.util.TimeZone;

/**
 * The device facts the statistics report carries.
 */
public final class DeviceProperties {

	private DeviceProperties() {
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getBrand() {
		return Build.BRAND;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static String getLanguage(Context ctx) {
		return locale(ctx).getLanguage();
	}

	public static String getCountry(Context ctx) {
		return locale(ctx).getCountry();
	}

	/**
	 * The context is not used; the JVM's default time zone is read.
	 */
	public static String getTimeZone(Context ctx) {
		return TimeZone.getDefault().getID();
	}

	private static Locale locale(Context ctx) {
		// Configuration.getLocales needs API level 24; element 0 is the user's first-choice
		// locale.
		return ctx.getResources().getConfiguration().getLocales().get(0);
	}
}
