/*
 * Tracks ad requests and the user's actions on their offers. requestOffer gives each request a new
 * id and stores an AdSlot under that id in adsInfoMap, which AdsOfferLoader shares and fills.
 * Show, click and close events find the offer through findOffer by request id and package name,
 * then report it, update counts or status in the database, and call the slot's listener. A click
 * either opens Google Play and later checks on the main-thread handler whether the package got
 * installed, or goes straight to checkDownloadStatus to download or install the APK.
 * addOfferPackage queues an OfferPackageTask on a shared single-thread scheduler.
 */
package ads.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.appsalib.downlodmanager.AdsDownloadManager;
import com.appsalib.downlodmanager.IDownloadState;
import com.mobovee.ads.AdError;
import com.mobovee.ads.MvHotKeyListener;
import com.mobovee.ads.MvInternalAdListener;
import com.mobovee.ads.MvNativeAdBuild;
import com.mobovee.appsalib.adsinterface.AdsManagerInterface;
import com.mobovee.utils.AppUtils;
import com.mobovee.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AdsManager {

    /**
     * Static, so every AdsManager shares this one worker thread, and scheduled OfferPackageTasks
     * run one at a time in the order they become due.
     */
    private static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    Context context;

    /**
     * Keyed by request id. The same map instance is handed to AdsOfferLoader, and it is also read
     * by OfferPackageTask on the scheduler thread and by InstallCheckHandler on the main thread,
     * hence the concurrent map.
     */
    public Map<Integer, AdSlot> adsInfoMap;

    private AdsOfferLoader offerLoader;

    /**
     * Static across instances; nextOfferIndex reads and advances it, and resetRotationIndex puts
     * it back to 0.
     */
    public static volatile int rotationIndex = 0;

    /**
     * Receives the replies to the hot-key requests that registerHotKeyListener queues.
     */
    private DownloadCallback replyHandler = new ServerReplyHandler(this);

    /**
     * Bound to the main looper, so the download Toast and the delayed install check run on the UI
     * thread.
     */
    private Handler mainHandler;

    public static volatile int requestCounter = 0;

    /**
     * Synchronized and static, so ids are unique across all instances in the process; the first id
     * handed out is 1, which lets 0 mean that no id was assigned yet.
     */
    private static synchronized int nextRequestId() {
        return ++requestCounter;
    }


    public static void initialize() {
    }

    public AdsManager(Context context) {
        this.mainHandler = new InstallCheckHandler(this, Looper.getMainLooper());
        this.context = context;
        // The request queue is set up before any request can be enqueued through
        // registerHotKeyListener.
        RequestQueue.getInstance().init(this.context);
        this.adsInfoMap = new ConcurrentHashMap<>();
        // The loader receives the same map, so the offers it loads go into the slots that
        // requestOffer registers.
        this.offerLoader = new AdsOfferLoader(this.context, this.adsInfoMap);
        // Config loads on its own thread, so the constructor returns before AdConfig values from
        // this load are available.
        new Thread(new ConfigLoadTask(this)).start();
    }

    public final void showNotification(int requestId, int adsPosition, String pkgName) {
        // If no offer carries this request id, findOffer falls back to any offer with the package,
        // so the report may be attributed to another request.
        OfferInfo o = findOffer(this.context, requestId, pkgName, adsInfoMap);
        if (o == null) {
            LogUtils.error("AdsBusinessLib", "adsShowNotification error appinfoOv is null, packageName = " + pkgName);
            return;
        }
        new AdRequestSender(context, o).reportShow();
        ShowRecorder.record(context, requestId, pkgName, adsInfoMap);
        // The per-package show count is kept only for non-special positions; a package without a
        // row gets one starting at count 1 with today's date, otherwise the count rises by one.
        if (!isSpecialOffer(adsPosition)) {
            try {
                LogUtils.debug("AdsBusinessLib", "setAdShowCount packageName = " + pkgName);
                StrategyDao sDao = new StrategyDao(context);
                AppStrategyInfo appStrategyInfo = sDao.getByPackage(pkgName);
                if (appStrategyInfo == null) {
                    LogUtils.debug("AdsBusinessLib", "appStrategyInfo is null and create new appStrategyInfo");
                    AppStrategyInfo newAs = new AppStrategyInfo();
                    newAs.setPackageName(pkgName);
                    newAs.setShowCount(1);
                    newAs.setDate(AppUtils.getCurrentDate());
                    sDao.insert(newAs);
                } else {
                    appStrategyInfo.setShowCount(appStrategyInfo.getShowCount() + 1);
                    LogUtils.debug("AdsBusinessLib", "appStrategyInfo isn't null showCount = " + appStrategyInfo.getShowCount() + " date = " + appStrategyInfo.getDate());
                    sDao.update(appStrategyInfo);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Same reporting as showNotification, but without touching the per-package show count.
     */
    public final void showOffer(int requestId, String pkgName) {
        OfferInfo o = findOffer(this.context, requestId, pkgName, adsInfoMap);
        if (o == null) {
            LogUtils.error("AdsBusinessLib", "adsShowNotification error appinfoOv is null, packageName = " + pkgName);
        } else {
            new AdRequestSender(this.context, o).reportShow();
            ShowRecorder.record(this.context, requestId, pkgName, adsInfoMap);
        }
    }

    public static void resetRotationIndex() {
        rotationIndex = 0;
    }

    public static boolean isSpecialOffer(int adsPosition) {
        return AdsManagerInterface.checkIsGetSpecialOffer(adsPosition);
    }

    // Special offers always get index 0; others rotate up to the configured count.
    public static int nextOfferIndex(int adsPosition) {
        int index = 0;
        int current = rotationIndex;

        if (!isSpecialOffer(adsPosition)) {
            if (rotationIndex < AdConfig.getInstance().getRetryCount()) {
                rotationIndex++;
            } else {
                rotationIndex = 0;
                current = 0;
            }
            index = current;
        }
        return index;
    }

    /**
     * Scans the map of the AdsManagerInterface instance rather than a passed map. The break only
     * leaves the inner loop, so when several slots hold a match at position 1999, the last one in
     * iteration order is returned; null means no match.
     */
    public static AdSlot findSpecialOfferInfo(Context context, String packageName) {
        AdSlot adSlot = null;
        Map<Integer, AdSlot> appInfoOvMap = AdsManagerInterface.getAdsManagerInterface(context).getAdsInfoMap();

        if (appInfoOvMap == null) {
            LogUtils.error("AdsBusinessLib", "getAppInfoOvByPackageId error appInfoOvMap is null, packageName = " + packageName);
        } else {
            Iterator<AdSlot> iter = appInfoOvMap.values().iterator();
            while (iter.hasNext()) {
                AdSlot slot = iter.next();
                for (OfferInfo appInfo : slot.offers) {
                    if (appInfo.getPackageName().equals(packageName) && appInfo.getAdsPosition() == 1999) {
                        adSlot = slot;
                        break;
                    }
                }
            }
        }
        return adSlot;
    }

    /**
     * Two passes over the package's offers: first an exact request-id match, then any offer of the
     * package. Example: offers from requests 3 and 5 with rid 7 give the first one in list order.
     * A null map is logged and gives null.
     */
    public static OfferInfo findOffer(Context context, int rid, String pkgName, Map<Integer, AdSlot> adsInfoMap) {
        if (adsInfoMap != null) {
            List<OfferInfo> offers = findOffersByPackage(context, pkgName, adsInfoMap);
            for (OfferInfo offer : offers) {
                if (offer.getRequestId() == rid && offer.getPackageName().equals(pkgName)) {
                    return offer;
                }
            }
            for (OfferInfo offer : offers) {
                if (offer.getPackageName().equals(pkgName)) {
                    return offer;
                }
            }
            return null;
        }

        LogUtils.error("AdsBusinessLib", "getAppInfoOvByPackageId error appInfoOvMap is null, packageName = " + pkgName);
        return null;
    }


    /**
     * Returns null only when the interface's map is null; otherwise the list from
     * findOffersByPackage, possibly empty.
     */
    public static List<OfferInfo> getOffersByPackage(Context context, String pkgName) {
        List<OfferInfo> appInfos = null;
        Map<Integer, AdSlot> adsInfoMap = AdsManagerInterface.getAdsManagerInterface(context).getAdsInfoMap();

        if (adsInfoMap == null) {
            LogUtils.error("AdsBusinessLib", "getAppInfoOvByPackageId error appInfoOvMap is null, packageName = " + pkgName);
        } else {
            appInfos = findOffersByPackage(context, pkgName, adsInfoMap);
        }
        return appInfos;
    }

    /**
     * Gathers matching offers from every slot. If none are in memory and a context is given,
     * OfferDao fills the list from rows whose packagename column matches, so results can be
     * database copies that are not in the map.
     */
    public static List<OfferInfo> findOffersByPackage(Context context, String pkgName, Map<Integer, AdSlot> adsInfoMap) {
        List<OfferInfo> appInfos = null;
        if (adsInfoMap == null) {
            LogUtils.error("AdsBusinessLib", "getAppInfoOvByPackageId error appInfoOvMap is null, packageName = " + pkgName);
        } else {
            appInfos = new ArrayList<>();
            Iterator<AdSlot> iter = adsInfoMap.values().iterator();
            while (iter.hasNext()) {
                AdSlot adSlot = iter.next();
                for (OfferInfo appInfo : adSlot.offers) {
                    if (appInfo.getPackageName().equals(pkgName)) {
                        appInfos.add(appInfo);
                    }
                }
            }
            if (appInfos.size() <= 0 && context != null) {
                OfferDao aos = new OfferDao(context);
                aos.queryByColumn(appInfos, "packagename", pkgName);
            }
        }
        return appInfos;
    }

    /**
     * Sets the status on every in-memory offer of the package and then on the given one, which
     * matters when the given one is a database copy outside the map.
     */
    private void setOfferStatus(OfferInfo appInfoOv, int status) {
        try {
            List<OfferInfo> appInfos = findOffersByPackage(this.context, appInfoOv.getPackageName(), adsInfoMap);
            Iterator<OfferInfo> iter = appInfos.iterator();

            while (iter.hasNext()) {
                OfferInfo appInfo = iter.next();
                if (appInfo.getPackageName().equals(appInfoOv.getPackageName())) {
                    appInfo.setStatus(status);
                }
            }

            appInfoOv.setStatus(status);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

    }

    public final void addOfferPackage(Context context, String pkgName) {
        LogUtils.debug("AdsBusinessLib", "addAdOfferPackage addAdOfferPackage=" + pkgName);
        try {
            // The 3 ms delay defers the work to the scheduler thread, behind any task already
            // queued there.
            scheduler.schedule(new OfferPackageTask(this, context, pkgName), 3L, TimeUnit.MILLISECONDS);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * The listener called belongs to the slot under the found offer's own request id, which
     * differs from requestId when findOffer fell back to a package match.
     */
    public final void onOfferClosed(int requestId, String pkg) {
        if (adsInfoMap != null && context != null && !TextUtils.isEmpty(pkg)) {
            OfferInfo o = findOffer(context, requestId, pkg, adsInfoMap);
            if (o != null) {
                AdSlot slot = adsInfoMap.get(o.getRequestId());
                if (slot != null && slot.adBuild != null) {
                    MvInternalAdListener listener = slot.adBuild.getMvInternalAdListener();
                    if (listener != null) {
                        listener.onAdClose();
                    }
                }
            }
        }
    }

    public final void onOfferClicked(int requestId, String pkgName) {
        OfferInfo o = findOffer(this.context, requestId, pkgName, adsInfoMap);
        if (o == null) {
            LogUtils.error("AdsBusinessLib", "adsClickNotification error appinfoOv is null, packageName = " + pkgName);
        } else {
            LogUtils.debug("AdsBusinessLib", "adsClickNotification, packagename = " + o.getPackageName() + " " + o.getRequestId());
            boolean bShowAfterClickGotoGp = false;
            // The offer is announced through OfferNotifier only while no referrer is pending for
            // the package.
            String referrer = PendingOfferStore.getPendingReferrer(this.context, pkgName);
            if (TextUtils.isEmpty(referrer)) {
                OfferNotifier.notifyOffer(context, o);
            }

            // Open Google Play directly only when it is enabled, installed, has an account and the target is a market link
            String targetUrl = o.getTargetUrl();
            LogUtils.debug("AdsBusinessLib", "checkIfGotoGp");
            if (!AdConfig.getGotoGp()) {
                LogUtils.debug("AdsBusinessLib", "checkIfGotoGp ApsAdCore.getGotoGp() false");
            } else if (!AppUtils.isAppInstalled(context, "com.android.vending")) {
                LogUtils.debug("AdsBusinessLib", "checkIfGotoGp check gp install false");
            } else {
                String account = AccountUtils.getGoogleAccount(context);
                if (account == null) {
                    LogUtils.debug("AdsBusinessLib", "google mail account is null");
                } else {
                    LogUtils.debug("AdsBusinessLib", "gmail:" + account);
                    LogUtils.debug("AdsBusinessLib", "checkIfGotoGp : targetUrl = " + targetUrl);
                    if (!TextUtils.isEmpty(targetUrl) && targetUrl.contains("market://")) {
                        LogUtils.debug("AdsBusinessLib", "checkIfGotoGp end false");
                        bShowAfterClickGotoGp = true;
                    } else {
                        LogUtils.debug("AdsBusinessLib", "checkIfGotoGp targetUrl true");
                    }
                }
            }

            if (bShowAfterClickGotoGp) {
                try {
                    LogUtils.debug("AdsBusinessLib", "goGooglePlay");
                    Uri uri = Uri.parse(targetUrl);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    intent.setPackage("com.android.vending");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (Exception e1) {
                    LogUtils.debug("AdsBusinessLib", "can't find googleplay package");
                }

                // Check later whether the app got installed from Google Play
                try {
                    if (mainHandler != null && !TextUtils.isEmpty(pkgName)) {
                        if (!AdConfig.getIfCheckInstallAfterGp()) {
                            LogUtils.debug("AdsBusinessLib", "getIfCheckInstallAfterGp = " + AdConfig.getIfCheckInstallAfterGp());
                        } else {
                            // The configured delay is in seconds; for example, 30 becomes 30000
                            // ms.
                            long delayTime = AdConfig.getCheckInstallDelay() * 1000L;
                            LogUtils.debug("AdsBusinessLib", "getIfCheckInstallAfterGp  delayTime = " + delayTime);
                            // What 2002 makes InstallCheckHandler do: if the package is still not
                            // installed when the delay ends, it falls back to checkDownloadStatus
                            // for the same request and package.
                            Message message = new Message();
                            message.what = 2002;
                            Bundle bundle = new Bundle();
                            bundle.putInt("gp_check_requestid", requestId);
                            bundle.putString("gp_check_packagename", pkgName);
                            message.setData(bundle);
                            mainHandler.sendMessageDelayed(message, delayTime);
                        }
                    } else {
                        LogUtils.debug("AdsBusinessLib", "sendMsgToCheckInstall failed");
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            } else {
                // Without the Play redirect, the APK is downloaded or installed directly.
                checkDownloadStatus(o);
            }

            // setOfferStatus then overwrites this with STATUS_ACTIVE, on this offer and on every
            // in-memory offer of the package. The timestamp is stored as epoch milliseconds in
            // text, which OfferPackageTask parses to find the newest offer.
            o.setStatus(OfferInfo.STATUS_REPORTED);
            o.setTimestamp(System.currentTimeMillis() + "");
            setOfferStatus(o, OfferInfo.STATUS_ACTIVE);
            OfferDao aos = new OfferDao(this.context);
            aos.update(o);
            new AdRequestSender(this.context, o).reportClick();

            // Notify the ad listener of the click
            if (adsInfoMap != null && context != null && !TextUtils.isEmpty(pkgName)) {
                OfferInfo clicked = findOffer(context, requestId, pkgName, adsInfoMap);
                if (clicked != null) {
                    AdSlot slot = adsInfoMap.get(clicked.getRequestId());
                    if (slot != null && slot.adBuild != null) {
                        MvInternalAdListener listener = slot.adBuild.getMvInternalAdListener();
                        if (listener != null) {
                            listener.onAdClick();
                        }
                    }
                }
            }
        }
    }

    public final void requestOffer(MvNativeAdBuild build) {
        // A null build is only logged; no listener is told.
        if (this.adsInfoMap != null && build != null) {
            // Stays 0 when the failure happens before an id is taken, so the failed callback then
            // carries 0.
            int requestId = 0;
            try {
                int adCallType = build.getOfferType();
                int adsPosition = build.getAdsPosition();
                StorageChecker checker = new StorageChecker(context, adCallType, adsPosition);
                // A failed storage check ends the request with CHECK_STARAGE_ERROR before any
                // request id is used.
                if (!checker.check()) {
                    if (build.getMvAdListener() != null) {
                        build.getMvAdListener().onError(AdError.CHECK_STARAGE_ERROR);
                    }
                    return;
                }

                requestId = nextRequestId();

                AdSlot adSlot = new AdSlot(this, build);
                adSlot.offers = new ArrayList<>();

                adSlot.requestId = requestId;
                adSlot.createTime = System.currentTimeMillis() + "";

                adSlot.cached = build.getIsCache();

                LogUtils.debug("AdsBusinessLib", "generateUniqueRequestID = " + requestId);
                // The slot must be in the map before loadData runs, since the loader works from
                // the shared map by request id.
                adsInfoMap.put(requestId, adSlot);
                this.offerLoader.loadData(requestId, adSlot.adBuild.getOfferSize());
                // Old cache entries are cleared after each accepted request, using the configured
                // cache duration.
                CacheCleaner.clean(AdConfig.getInstance().getCacheDuration());
            } catch (Exception e1) {
                e1.printStackTrace();
                LogUtils.debug("AdsBusinessLib", "asyncGetOffer crash " + e1.getMessage());
                this.offerLoader.sendFailedCallback(requestId, new AdError(1009, e1.getMessage()));
            }

        } else {
            LogUtils.error("AdsBusinessLib", "mAppInfoOvMap is null");
        }
    }


    void checkDownloadStatus(OfferInfo appInfoOv) {
        // Offer type 102 always starts a download, whether or not an APK already exists. Other
        // types do nothing without an APK path, install the file only when it exists and the
        // download state is done, and download again otherwise.
        if (appInfoOv.getOfferType() == 102) {
            this.startDownload(appInfoOv);
        } else {
            if (appInfoOv == null || TextUtils.isEmpty(appInfoOv.getApkPath())) {
                return;
            }

            File file = new File(appInfoOv.getApkPath());
            if (!file.exists() || appInfoOv.getDownloadStatus() != IDownloadState.STATE_DONE) {
                LogUtils.error("AdsBusinessLib", "CheckDownloadStatusTask file not exist status  = " + appInfoOv.getDownloadStatus() + " and begin download app");
                this.startDownload(appInfoOv);
            } else {
                LogUtils.debug("AdsBusinessLib", "CheckDownloadStatusTask installApkBySystemUI Finish appKey = " + appInfoOv.getAppKey());
                AppUtils.installApk(context, file);
            }
        }
    }

    private void startDownload(OfferInfo appInfo) {
        // Posts message 1001 with the app name so the main thread shows a "Begin downloading"
        // Toast.
        if (mainHandler != null) {
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("app_name", appInfo.getAppName());
            message.setData(bundle);
            message.what = 1001;
            mainHandler.sendMessage(message);
        }
        // The offer is prepared before it is passed to the download manager.
        appInfo.prepareDownload();
        AdsDownloadManager.getInstance(context).download(appInfo);
    }

    public final void registerHotKeyListener(String url, MvHotKeyListener hotkeyListener) {
        OfferRequest request = new OfferRequest(this.context, url, hotkeyListener);
        // Request code 5566 marks hot-key requests, whose replies go to replyHandler.
        request.requestCode = 5566;
        request.setDownloadCallback(replyHandler);
        RequestQueue.getInstance().enqueue(request);
    }
}
