/*
 * Reads and writes per-package rows of the strategy table (package name, show count, date) through
 * AdsDatabase. Every method closes the helper in a finally block, so each call opens the database
 * afresh and no connection outlives the call.
 */
package ads.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class StrategyDao {
    private final AdsDatabase helper;

    public StrategyDao(Context context) {
        this.helper = new AdsDatabase(context);
    }

    public AppStrategyInfo getByPackage(String pkg) {
        try {
            // Only the first matching row is read, and columns are fetched by index in the order
            // of this projection.
            Cursor c = helper.getReadableDatabase().query("strategy", new String[]{"packagename", "showcount", "date"},
                    "packagename = ?", new String[]{pkg}, null, null, null);
            try {
                if (!c.moveToFirst()) {
                    // A package with no row gives null; the finally blocks still close both the
                    // cursor and the helper.
                    return null;
                }
                AppStrategyInfo info = new AppStrategyInfo();
                info.setPackageName(c.getString(0));
                info.setShowCount(c.getInt(1));
                info.setDate(c.getString(2));
                return info;
            } finally {
                c.close();
            }
        } finally {
            helper.close();
        }
    }

    public void insert(AppStrategyInfo info) {
        try {
            helper.getWritableDatabase().insert("strategy", null, values(info));
        } finally {
            helper.close();
        }
    }

    public void update(AppStrategyInfo info) {
        try {
            // Matches rows by package name. A package with no row stays absent, since an update
            // never adds a row.
            helper.getWritableDatabase().update("strategy", values(info), "packagename = ?", new String[]{info.getPackageName()});
        } finally {
            helper.close();
        }
    }

    private static ContentValues values(AppStrategyInfo info) {
        ContentValues cv = new ContentValues();
        cv.put("packagename", info.getPackageName());
        cv.put("showcount", info.getShowCount());
        cv.put("date", info.getDate());
        return cv;
    }
}
