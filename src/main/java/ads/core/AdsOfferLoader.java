/*
 * Fetches offers for an ad slot from the server, stores them, and hands them to the slot's
 * listener on the main thread. loadData looks up the slot and queues a GET with this object as
 * callback. The request id travels in requestCode so the reply can find its slot again. On success
 * a JSON array is parsed into OfferInfo objects, each stamped with the slot's data and an APK
 * path, then saved and appended to slot.offers. Parse errors and network failures both go through
 * sendFailedCallback. The constructor also registers a download-state handler, and two static
 * helpers retry downloads and install finished ones.
 */
package ads.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.appsalib.downlodmanager.AdsDownloadManager;
import com.appsalib.downlodmanager.IDownloadState;
import com.mobovee.ads.AdError;
import com.mobovee.ads.MvAdListener;
import com.mobovee.ads.MvNativeAdBuild;
import com.mobovee.ads.MvOfferInfo;
import com.mobovee.utils.AppUtils;
import com.mobovee.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdsOfferLoader implements DownloadCallback {
    Context context;
    Map<Integer, AdSlot> requestMap;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AdsOfferLoader(Context context, Map<Integer, AdSlot> map) {
        this.context = context;
        this.requestMap = map;
        AdsDownloadManager.getInstance(context).setDownloadState(new DownloadStateHandler(this));
    }

    public void loadData(int requestId, int size) {
        AdSlot slot = requestMap.get(requestId);
        // A request id with no slot is ignored and no request is sent.
        if (slot == null) {
            return;
        }
        MvNativeAdBuild build = slot.adBuild;
        int position = build.getAdsPosition();
        String url = AdConfig.getServerUrl(context) + "/offers?position=" + position + "&type=" + build.getOfferType()
                + "&size=" + size + "&index=" + AdsManager.nextOfferIndex(position);
        OfferRequest request = new OfferRequest(context, url, null);
        request.requestCode = requestId;
        request.setDownloadCallback(this);
        RequestQueue.getInstance().enqueue(request);
    }

    @Override
    public void onDownloadSuccess(OfferRequest request, String reply) {
        // This runs on the request queue's worker thread. The request id is recovered from
        // requestCode, which loadData set.
        int requestId = request.requestCode;
        final AdSlot slot = requestMap.get(requestId);
        // The slot may be gone by the time the reply arrives; the reply is then dropped without
        // saving anything.
        if (slot == null) {
            return;
        }
        final MvNativeAdBuild build = slot.adBuild;
        final List<MvOfferInfo> result = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(reply);
            OfferDao dao = new OfferDao(context);
            for (int i = 0; i < array.length(); i++) {
                OfferInfo o = OfferInfo.fromJson(array.getJSONObject(i));
                o.setRequestId(requestId);
                o.setAdsPosition(build.getAdsPosition());
                o.setOfferType(build.getOfferType());
                // The APK path is <external files>/apk/<package>.apk; e.g. package a.b maps to
                // apk/a.b.apk.
                o.setApkPath(new File(context.getExternalFilesDir("apk"), o.getPackageName() + ".apk").getPath());
                // Each offer is saved as soon as it is parsed. A JSON error midway therefore
                // leaves the earlier offers in the database, while the listener gets only the
                // error.
                dao.save(o);
                result.add(o);
            }
        } catch (JSONException e) {
            // Code 1002 marks a reply that can't be parsed, as in ServerReplyHandler.
            sendFailedCallback(requestId, new AdError(1002, e.getMessage()));
            return;
        }
        // The offers join the slot on the main thread, just before the listener gets them.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MvOfferInfo o : result) {
                    // The cast holds because result only receives OfferInfo objects. slot.offers
                    // must already be a list, since the AdSlot constructor doesn't set it.
                    slot.offers.add((OfferInfo) o);
                }
                MvAdListener listener = build.getMvAdListener();
                if (listener != null) {
                    listener.getOfferResult(build.getAdsPosition(), result);
                }
            }
        });
    }

    @Override
    public void onDownloadFailed(OfferRequest request, AdError error) {
        sendFailedCallback(request.requestCode, error);
    }

    /**
     * This can be called from any thread, and the listener itself always runs on the main thread.
     * With no slot or no listener, the error is only logged.
     */
    public void sendFailedCallback(int requestId, final AdError error) {
        LogUtils.error("AdsBusinessLib", "offer request " + requestId + " failed: " + error.getErrorMessage());
        AdSlot slot = requestMap.get(requestId);
        final MvAdListener listener = slot == null ? null : slot.adBuild.getMvAdListener();
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(error);
                }
            });
        }
    }

    // Downloads the offer again.
    static void retryDownload(AdsOfferLoader loader, OfferInfo offer) {
        // Uses the loader's context to reach the download manager instance.
        AdsDownloadManager.getInstance(loader.context).download(offer);
    }

    // Stores the offer and installs it once its download is done.
    static void saveAndInstall(AdsOfferLoader loader, String pkg, int requestId) {
        // The offer is looked up by request id and package through AdsManager.findOffer; null
        // means there is nothing to store.
        OfferInfo offer = AdsManager.findOffer(loader.context, requestId, pkg, loader.requestMap);
        if (offer == null) {
            return;
        }
        // The offer's current fields, download status included, overwrite its stored row.
        new OfferDao(loader.context).update(offer);
        // Installation starts only when the download status is STATE_DONE; in any other state only
        // the row is updated.
        if (offer.getDownloadStatus() == IDownloadState.STATE_DONE) {
            AppUtils.installApk(loader.context, new File(offer.getApkPath()));
        }
    }
}
