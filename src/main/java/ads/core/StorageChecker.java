/*
 * Gates an offer on external storage. Only offer type 102 is checked, and it needs mounted storage
 * plus at least 20 MiB free in the app's apk directory; every other type passes.
 */
package ads.core;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.mobovee.utils.LogUtils;

import java.io.File;

public class StorageChecker {
    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes; the long literal keeps the product in long arithmetic.
     */
    private static final long MIN_FREE_BYTES = 20L * 1024 * 1024;

    private final Context context;
    private final int offerType;
    private final int adsPosition;

    public StorageChecker(Context context, int offerType, int adsPosition) {
        this.context = context;
        this.offerType = offerType;
        this.adsPosition = adsPosition;
    }

    // Download offers need mounted external storage with room for the apk.
    public boolean check() {
        if (offerType != 102) {
            return true;
        }
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            LogUtils.error("AdsBusinessLib", "external storage not mounted, position = " + adsPosition);
            return false;
        }
        File dir = context.getExternalFilesDir("apk");
        // A null directory means the app's external files directory could not be obtained, and it
        // fails the same way as low space.
        if (dir == null || new StatFs(dir.getPath()).getAvailableBytes() < MIN_FREE_BYTES) {
            LogUtils.error("AdsBusinessLib", "not enough storage for apk, position = " + adsPosition);
            return false;
        }
        return true;
    }
}
