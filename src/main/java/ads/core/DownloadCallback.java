/*
 * Receives the result of a queued request: exactly one of its methods runs per request, on the
 * request queue's worker thread.
 */
package ads.core;

import com.mobovee.ads.AdError;

public interface DownloadCallback {
    void onDownloadSuccess(OfferRequest request, String reply);

    void onDownloadFailed(OfferRequest request, AdError error);
}
