/*
 * Reports events for one offer to the server as GET requests on the shared request queue. The
 * events are show, click, referrer, install, download complete and download failed. Each public
 * method maps to one event name, and send builds the URL from the configured base and the offer's
 * app key, package, position and request id.
 */
package ads.core;

import android.content.Context;
import android.net.Uri;

public class AdRequestSender {
    private final Context context;
    private final OfferInfo offer;

    public AdRequestSender(Context context, OfferInfo offer) {
        this.context = context;
        this.offer = offer;
    }

    public void reportShow() {
        send("show");
    }

    public void reportClick() {
        send("click");
    }

    public void reportReferrer() {
        send("referrer");
    }

    public void reportInstall() {
        send("install");
    }

    public void sendCompleteReport() {
        send("download_complete");
    }

    public void sendFailureReport() {
        send("download_failed");
    }

    // The reply is ignored.
    private void send(String event) {
        // App key and package name are URL-encoded, while position and request id are integers
        // that need no encoding.
        String url = AdConfig.getServerUrl(context) + "/report?event=" + event
                + "&appKey=" + Uri.encode(offer.getAppKey())
                + "&packageName=" + Uri.encode(offer.getPackageName())
                + "&position=" + offer.getAdsPosition()
                + "&requestId=" + offer.getRequestId();
        // No callback is set, so the reply is dropped and a failure is only logged.
        // RequestQueue.init must already have run, since enqueue uses its worker.
        RequestQueue.getInstance().enqueue(new OfferRequest(context, url, null));
    }
}
