/*
 * Reads and writes offers in the offers table, where each row stores the package name, the request
 * id and the full offer as JSON text. Every method opens the database through this object's helper
 * and closes it in a finally block, so one instance can serve several calls. save inserts or
 * replaces a row on the package and request id pair, update rewrites the row with that pair, and
 * queryByColumn rebuilds offers from their JSON.
 */
package ads.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mobovee.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class OfferDao {
    private final AdsDatabase helper;

    public OfferDao(Context context) {
        this.helper = new AdsDatabase(context);
    }

    // column is a column name of the offers table; the value goes in as a parameter
    public void queryByColumn(List<OfferInfo> list, String column, String value) {
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            // Only the data column is read, because the key columns are also stored inside the
            // JSON.
            Cursor c = db.query("offers", new String[]{"data"}, column + " = ?", new String[]{value}, null, null, null);
            try {
                // Rows are appended to the caller's list, which keeps any items it already held.
                while (c.moveToNext()) {
                    list.add(OfferInfo.fromJson(new JSONObject(c.getString(0))));
                }
            } finally {
                c.close();
            }
        } catch (JSONException e) {
            LogUtils.error("AdsBusinessLib", "queryByColumn bad row: " + e.getMessage());
        } finally {
            helper.close();
        }
    }

    public void save(OfferInfo o) {
        try {
            // With CONFLICT_REPLACE, saving the same package and request id again overwrites the
            // row instead of adding a new one.
            helper.getWritableDatabase().insertWithOnConflict("offers", null, values(o), SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            helper.close();
        }
    }

    public void update(OfferInfo o) {
        try {
            // If no row matches, nothing changes; update never inserts.
            helper.getWritableDatabase().update("offers", values(o), "packagename = ? AND requestid = ?",
                    new String[]{o.getPackageName(), String.valueOf(o.getRequestId())});
        } finally {
            helper.close();
        }
    }

    public void deleteByPackage(String pkg) {
        try {
            helper.getWritableDatabase().delete("offers", "packagename = ?", new String[]{pkg});
        } finally {
            helper.close();
        }
    }

    private static ContentValues values(OfferInfo o) {
        ContentValues cv = new ContentValues();
        cv.put("packagename", o.getPackageName());
        cv.put("requestid", o.getRequestId());
        cv.put("data", o.toJson());
        return cv;
    }
}
