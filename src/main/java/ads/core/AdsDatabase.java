/*
 * Opens the SQLite database file shared by the ad code and creates its five tables: stored offers,
 * per-package show strategy, pending referrers, referrer times and package records. Opening for
 * reading or for writing is serialized on the class lock. The schema is version 1.
 */
package ads.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AdsDatabase extends SQLiteOpenHelper {
    private static final String NAME = "mv_ads.db";
    private static final int VERSION = 1;

    public AdsDatabase(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The unique pair lets OfferDao.save replace an offer already stored for the same package
        // and request id.
        db.execSQL("CREATE TABLE offers (packagename TEXT, requestid INTEGER, data TEXT, UNIQUE (packagename, requestid))");
        db.execSQL("CREATE TABLE strategy (packagename TEXT PRIMARY KEY, showcount INTEGER, date TEXT)");
        // sent stays 0 until the referrer has been reported, and PendingOfferStore reads only rows
        // where it is 0.
        db.execSQL("CREATE TABLE pending (packagename TEXT, referrer TEXT, position TEXT, requestid INTEGER, sent INTEGER)");
        db.execSQL("CREATE TABLE referrer (packagename TEXT, time TEXT)");
        db.execSQL("CREATE TABLE package_record (packagename TEXT)");
    }

    // Helpers on several threads open the same file: one at a time, so the tables are made once.
    @Override
    public SQLiteDatabase getWritableDatabase() {
        synchronized (AdsDatabase.class) {
            return super.getWritableDatabase();
        }
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        // This uses the same lock as the writable open, so the two paths never open the file at
        // once.
        synchronized (AdsDatabase.class) {
            return super.getReadableDatabase();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
