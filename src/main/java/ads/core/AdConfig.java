/*
 * Holds the ad settings in one process-wide instance whose fields start at built-in defaults and
 * are overwritten by load() from the server's config JSON. The fields are volatile, so values set
 * by a load on the request worker thread are seen by readers on other threads. Some getters are
 * instance methods and others are static, but all of them read the same instance. getServerUrl is
 * separate from the loaded JSON: it reads the server base URL from the app manifest's meta-data.
 */
package ads.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.mobovee.utils.LogUtils;

import org.json.JSONObject;

public class AdConfig {
    private static final AdConfig instance = new AdConfig();

    private volatile int retryCount = 3;
    private volatile int cacheDuration = 3600;
    private volatile boolean gotoGp = true;
    private volatile boolean checkInstallAfterGp = true;
    private volatile int checkInstallDelay = 60;
    private volatile int sdInterval = 1;
    private volatile int sddValue = 0;
    private volatile int sdcCount = 5;

    public static AdConfig getInstance() {
        return instance;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getCacheDuration() {
        return cacheDuration;
    }

    public static boolean getGotoGp() {
        return instance.gotoGp;
    }

    public static boolean getIfCheckInstallAfterGp() {
        return instance.checkInstallAfterGp;
    }

    public static int getCheckInstallDelay() {
        return instance.checkInstallDelay;
    }

    public static int getSdInterval() {
        return instance.sdInterval;
    }

    public static int getSddValue() {
        return instance.sddValue;
    }

    public static int getSdcCount() {
        return instance.sdcCount;
    }

    // A key the server leaves out keeps its current value.
    public static void load(JSONObject json) {
        // A value that can't be read as the field's type also keeps the current value; e.g.
        // {"retryCount":"x"} leaves retryCount at 3. Fields are set one at a time, so a reader can
        // briefly see a mix of old and new values.
        instance.retryCount = json.optInt("retryCount", instance.retryCount);
        instance.cacheDuration = json.optInt("cacheDuration", instance.cacheDuration);
        instance.gotoGp = json.optBoolean("gotoGp", instance.gotoGp);
        instance.checkInstallAfterGp = json.optBoolean("checkInstallAfterGp", instance.checkInstallAfterGp);
        instance.checkInstallDelay = json.optInt("checkInstallDelay", instance.checkInstallDelay);
        instance.sdInterval = json.optInt("sdInterval", instance.sdInterval);
        instance.sddValue = json.optInt("sddValue", instance.sddValue);
        instance.sdcCount = json.optInt("sdcCount", instance.sdcCount);
        LogUtils.debug("AdsBusinessLib", "ad config loaded: " + json);
    }

    public static String getServerUrl(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String url = info.metaData == null ? null : info.metaData.getString("ads_server_url");
            // Trims one trailing slash so callers can append paths such as "/report" without
            // doubling it; e.g. a base ending "/api/" becomes "/api". Only one slash is removed.
            if (url != null && url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }
            return url;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.error("AdsBusinessLib", "getServerUrl: " + e.getMessage());
            return null;
        }
    }
}
