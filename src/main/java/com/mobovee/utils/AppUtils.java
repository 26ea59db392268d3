/*
 * Static helpers that format today's date as yyyy-MM-dd, check whether a package is installed,
 * open the package installer for an APK file, and delete a file by path.
 */
package com.mobovee.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppUtils {

    public static String getCurrentDate() {
        // Locale.US keeps the digits and separators fixed whatever the device locale is.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public static boolean isAppInstalled(Context context, String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void installApk(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        // NEW_TASK lets this start an activity from a context that is not itself an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void deleteFile(String path) {
        // A null path does nothing; the boolean result of delete is not reported.
        if (path != null) {
            new File(path).delete();
        }
    }
}
