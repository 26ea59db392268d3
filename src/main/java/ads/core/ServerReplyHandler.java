/*
 * Handles replies to two request codes: 5566 for a hot-key list and 5565 for the config. A 5566
 * reply is a JSON array of strings, passed to the request's hot-key listener on the main thread. A
 * 5565 reply is a JSON object, loaded into AdConfig on the worker thread. Parse errors go to
 * onDownloadFailed with code 1002, which reaches a listener only for 5566 requests.
 */
package ads.core;

import android.os.Handler;
import android.os.Looper;

import com.mobovee.ads.AdError;
import com.mobovee.ads.MvHotKeyListener;
import com.mobovee.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class ServerReplyHandler implements DownloadCallback {
    final AdsManager manager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    ServerReplyHandler(AdsManager manager) {
        this.manager = manager;
    }

    @Override
    public void onDownloadSuccess(OfferRequest request, String reply) {
        try {
            if (request.requestCode == 5566) {
                JSONArray array = new JSONArray(reply);
                // The list is built in full before posting, so the listener gets a finished list.
                final List<String> keys = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    // getString turns non-string elements into text; e.g. the number 7 becomes
                    // "7".
                    keys.add(array.getString(i));
                }
                final MvHotKeyListener listener = request.hotKeyListener;
                if (listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onHotKeyLoaded(keys);
                        }
                    });
                }
            } else if (request.requestCode == 5565) {
                // This runs on the worker thread, and AdConfig's volatile fields make the new
                // values visible to other threads.
                AdConfig.load(new JSONObject(reply));
            }
        } catch (JSONException e) {
            onDownloadFailed(request, new AdError(1002, e.getMessage()));
        }
    }

    @Override
    public void onDownloadFailed(OfferRequest request, final AdError error) {
        LogUtils.error("AdsBusinessLib", "request " + request.requestCode + " failed: " + error.getErrorMessage());
        final MvHotKeyListener listener = request.hotKeyListener;
        // Config failures are only logged, leaving AdConfig with its earlier values.
        if (request.requestCode == 5566 && listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onHotKeyFailed(error);
                }
            });
        }
    }
}
