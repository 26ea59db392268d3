/*
 * Runs AdsManager's main-thread work on the looper it is given. Message 1001 shows a Toast naming
 * the app being downloaded. Message 2002 checks whether the package opened in Google Play is
 * installed and, if it is not, falls back to downloading or installing it through
 * checkDownloadStatus.
 */
package ads.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.mobovee.utils.AppUtils;

final class InstallCheckHandler extends Handler {
    final AdsManager manager;

    InstallCheckHandler(AdsManager manager, Looper looper) {
        super(looper);
        this.manager = manager;
    }

    @Override
    public final void handleMessage(Message msg) {
        Bundle data = msg.getData();
        // If the bundle lacks app_name, getString gives null and the Toast shows "null" as the
        // name.
        String appName = "";
        if (data != null)
            appName = data.getString("app_name");
        switch (msg.what) {
            case 1001:
                Toast.makeText(manager.context, "Begin downloading " + appName, Toast.LENGTH_LONG).show();
                break;
            case 2002:
                try {
                    int requestId = data.getInt("gp_check_requestid");
                    String pkgName = data.getString("gp_check_packagename");
                    // Nothing happens if the package was installed by the time the delay ended.
                    if (!AppUtils.isAppInstalled(manager.context, pkgName)) {
                        manager.checkDownloadStatus(AdsManager.findOffer(manager.context, requestId, pkgName, manager.adsInfoMap));
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                break;
            default:
                break;
        }
    }
}
