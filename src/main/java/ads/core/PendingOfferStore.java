/*
 * Gives static access to the pending table, which holds the referrers saved for offered packages
 * along with a sent flag. savePendingRecord adds an unsent row, the two readers return only rows
 * whose sent is 0, and updatePendingRecord sets the flag for one package and referrer pair. Each
 * call creates and closes its own database helper.
 */
package ads.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.List;

public class PendingOfferStore {

    public static String getPendingReferrer(Context context, String pkg) {
        AdsDatabase helper = new AdsDatabase(context);
        try {
            Cursor c = helper.getReadableDatabase().query("pending", new String[]{"referrer"},
                    "packagename = ? AND sent = 0", new String[]{pkg}, null, null, null);
            try {
                // Returns only the first row the query yields when a package has several unsent
                // rows, and null when it has none.
                return c.moveToFirst() ? c.getString(0) : null;
            } finally {
                c.close();
            }
        } finally {
            helper.close();
        }
    }

    public static void loadPendingRecords(Context context, String pkg, List<EffectRecord> list) {
        AdsDatabase helper = new AdsDatabase(context);
        try {
            Cursor c = helper.getReadableDatabase().query("pending", new String[]{"packagename", "referrer", "position", "requestid"},
                    "packagename = ? AND sent = 0", new String[]{pkg}, null, null, null);
            try {
                while (c.moveToNext()) {
                    // Columns are read in the projection's order: package, referrer, position,
                    // request id.
                    list.add(new EffectRecord(c.getString(0), c.getString(1), c.getString(2), c.getInt(3)));
                }
            } finally {
                c.close();
            }
        } finally {
            helper.close();
        }
    }

    public static void updatePendingRecord(Context context, String pkg, String referrer, boolean sent) {
        AdsDatabase helper = new AdsDatabase(context);
        ContentValues cv = new ContentValues();
        // Passing sent=false sets the flag back to 0, which makes the row readable again.
        cv.put("sent", sent ? 1 : 0);
        try {
            // Every row with this package and referrer changes, including duplicates left by
            // repeated saves.
            helper.getWritableDatabase().update("pending", cv, "packagename = ? AND referrer = ?", new String[]{pkg, referrer});
        } finally {
            helper.close();
        }
    }

    public static void savePendingRecord(Context context, EffectRecord record) {
        AdsDatabase helper = new AdsDatabase(context);
        ContentValues cv = new ContentValues();
        cv.put("packagename", record.getPackageName());
        cv.put("referrer", record.getReferrer());
        cv.put("position", record.getPosition());
        cv.put("requestid", record.getRequestId());
        // New rows always start unsent.
        cv.put("sent", 0);
        try {
            helper.getWritableDatabase().insert("pending", null, cv);
        } finally {
            helper.close();
        }
    }
}
