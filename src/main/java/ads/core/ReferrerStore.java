/*
 * Inserts one row per ReferrerRecord into the referrer table and closes its helper after each
 * save. The table has no key, so saving a package twice keeps two rows.
 */
package ads.core;

import android.content.ContentValues;
import android.content.Context;

public class ReferrerStore {
    private final AdsDatabase helper;

    public ReferrerStore(Context context) {
        this.helper = new AdsDatabase(context);
    }

    public void save(ReferrerRecord record) {
        ContentValues cv = new ContentValues();
        cv.put("packagename", record.getPackageName());
        cv.put("time", record.getTime());
        try {
            helper.getWritableDatabase().insert("referrer", null, cv);
        } finally {
            helper.close();
        }
    }
}
