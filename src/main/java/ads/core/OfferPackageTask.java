/*
 * Handles a package after the scheduler runs it, in two phases. First, each pending record of the
 * package with a non-empty referrer is marked in PendingOfferStore, and for positions outside a
 * fixed set the stored effect counter goes up when a matching offer has the required flags.
 * Second, it picks the newest reported, active or clicked offer, reports the referrer and, when
 * phase one saw one, the install. It then lowers the offer's remaining count, deleting the APK,
 * the slot and the package's rows when the count hits 0 and saving the offer otherwise.
 */
package ads.core;

import android.content.Context;
import android.text.TextUtils;

import com.mobovee.appsalib.adsinterface.AdsManagerInterface;
import com.mobovee.utils.AppUtils;
import com.mobovee.utils.LogUtils;
import com.mobovee.utils.PrefUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class OfferPackageTask implements Runnable {
    final AdsManager manager;
    final Context context;
    final String packageName;

    OfferPackageTask(AdsManager manager, Context context, String packageName) {
        this.manager = manager;
        this.context = context;
        this.packageName = packageName;
    }

    @Override
    public final void run() {
        // Ends up holding the last non-empty referrer among the records; phase two uses it to
        // decide on the install report.
        String referrer = "";
        List<EffectRecord> records = new ArrayList<>();
        PendingOfferStore.loadPendingRecords(context, packageName, records);
        for (EffectRecord record : records) {
            if (!TextUtils.isEmpty(record.getReferrer())) {
                referrer = record.getReferrer();
                PendingOfferStore.updatePendingRecord(context, packageName, record.getReferrer(), true);
                LogUtils.error("EffectTimes", "StoreEffectTimes=" + record.getPackageName() + " position:" + record.getPosition());
                // Stays 0 when the position is not numeric, and 0 is in the excluded set, so such
                // records never raise the counter.
                int pos = 0;
                try {
                    pos = Integer.parseInt(record.getPosition());
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                // Positions 0, 13800, 8000, 7000 and 1014, and 1008 through 1012 inclusive, are
                // left out of the count.
                if (!(pos == 0
                        || pos == 13800
                        || pos == 8000
                        || pos == 7000
                        || pos == 1014
                        || (pos >= 1008 && pos <= 1012))) {
                    Map<Integer, AdSlot> appInfoOvMap = AdsManagerInterface.getAdsManagerInterface(manager.context).getAdsInfoMap();
                    OfferInfo info = AdsManager.findOffer(manager.context, record.getRequestId(), record.getPackageName(), appInfoOvMap);
                    if (info != null) {
                        LogUtils.error("EffectTimes", "appInfoOv=" + info.getPackageName() + " flag:" + info.getFlag());
                    }
                    if (info != null && info.hasFlag(OfferInfo.STATUS_ACTIVE | OfferInfo.STATUS_CLICKED)) {
                        // Persisted in preferences; each qualifying record adds one.
                        long effectTimes = PrefUtils.getEffectTimes(manager.context);
                        effectTimes++;
                        PrefUtils.setEffectTimes(manager.context, effectTimes);
                        LogUtils.error("EffectTimes", "StoreEffectTimes adsPosition = " + record.getPosition() + " times : " + effectTimes);
                    }
                }
            }
        }

        try {
            // Pick the newest clicked offer of the package once its referrer has arrived
            OfferInfo picked = null;
            OfferInfo newest = null;
            LogUtils.debug("AdsBusinessLib", "processAfterSendReferrer packageName = " + packageName);
            List<OfferInfo> offers = AdsManager.getOffersByPackage(manager.context, packageName);
            if (offers != null) {
                Iterator<OfferInfo> iter = offers.iterator();
                while (iter.hasNext()) {
                    OfferInfo appOv = iter.next();
                    // After every pass of this loop picked and newest are the same offer: a
                    // flagged offer becomes it only if its timestamp is not older, and an
                    // unflagged one leaves the previous pick. Example: flagged A at 100, flagged B
                    // at 200, unflagged C give B. A timestamp that fails to parse aborts the whole
                    // phase in the catch below.
                    if (appOv.hasFlag(OfferInfo.STATUS_REPORTED | OfferInfo.STATUS_ACTIVE | OfferInfo.STATUS_CLICKED)) {
                        if (newest != null) {
                            LogUtils.debug("AdsBusinessLib", "processAfterSendReferrer appinfo time = " + appOv.getShowTime() + " appInfoOvBk time = " + newest.getShowTime());
                            // On equal timestamps the offer later in the list wins.
                            if (Long.parseLong(appOv.getTimestamp()) < Long.parseLong(newest.getTimestamp())) {
                                appOv = newest;
                            } else {
                                newest = appOv;
                            }
                        } else {
                            newest = appOv;
                        }
                        LogUtils.debug("AdsBusinessLib", "processAfterSendReferrer get AppinfoOv");
                    } else {
                        appOv = picked;
                        newest = picked;
                    }

                    picked = appOv;
                }

                if (picked == null) {
                    LogUtils.debug("AdsBusinessLib", "processAfterSendReferrer can't get AppinfoOv");
                } else {
                    LogUtils.debug("AdsBusinessLib", "processAfterSendReferrer get AppinfoOv adsPos = " + picked.getAdsPosition());

                    if (newest != null) {
                        new AdRequestSender(manager.context, newest).reportReferrer();
                    }
                    // The install report and the saved ReferrerRecord depend on a referrer from
                    // phase one; the referrer report above does not.
                    if (!TextUtils.isEmpty(referrer)) {
                        if (newest != null) {
                            new AdRequestSender(manager.context, newest).reportInstall();
                        }
                        ReferrerStore store = new ReferrerStore(manager.context);
                        ReferrerRecord re = new ReferrerRecord();
                        re.setPackageName(packageName);
                        re.setTime(String.valueOf(System.currentTimeMillis()));
                        store.save(re);
                    }
                    if (newest != null) {
                        // At exactly 0 the APK file, the slot under the offer's request id, and
                        // the package's offer and package-record rows are all removed; any other
                        // count is saved back through OfferDao.
                        newest.decrementCount();
                        if (newest.getRemainingCount() == 0) {
                            AppUtils.deleteFile(newest.getApkPath());
                            int requestId = newest.getRequestId();
                            if (manager.adsInfoMap != null) {
                                manager.adsInfoMap.remove(Integer.valueOf(requestId));
                            }

                            OfferDao aos = new OfferDao(manager.context);
                            aos.deleteByPackage(packageName);

                            PackageRecordDao ros = new PackageRecordDao(manager.context);
                            ros.deleteByPackage(packageName);
                        } else {
                            OfferDao aos = new OfferDao(manager.context);
                            aos.save(newest);
                        }
                    }
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
}
