/*
 * Finds the package of the foreground app process by scanning the running process list from
 * ActivityManager. It is a static helper with no state.
 */
package adcore;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import java.util.List;

public final class TopActivityUtil {

    /**
     * The private constructor keeps this static helper from being instantiated.
     */
    private TopActivityUtil() {
    }

    /** The package of the foreground running app process, or null when there is none. */
    public static String getTopPackageName(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // getRunningAppProcesses can return null, which is treated as having no foreground
        // process.
        if (processes == null) {
            return null;
        }
        for (RunningAppProcessInfo process : processes) {
            if (process.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                // The first foreground process found wins. Its first loaded package is preferred,
                // and the process name is used when the package list is null or empty.
                if (process.pkgList != null && process.pkgList.length > 0) {
                    return process.pkgList[0];
                }
                return process.processName;
            }
        }
        return null;
    }
}
