/*
 * Deletes every package_record row for a package name, closing its helper after each delete.
 */
package ads.core;

import android.content.Context;

public class PackageRecordDao {
    private final AdsDatabase helper;

    public PackageRecordDao(Context context) {
        this.helper = new AdsDatabase(context);
    }

    public void deleteByPackage(String pkg) {
        try {
            helper.getWritableDatabase().delete("package_record", "packagename = ?", new String[]{pkg});
        } finally {
            helper.close();
        }
    }
}
