/*
 * Takes the referrer query parameter from an offer's target URL and stores it as an unsent pending
 * record keyed by package.
 */
package ads.core;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.mobovee.utils.LogUtils;

public class OfferNotifier {

    // Keeps the referrer of the offer's target URL until the app is installed.
    public static void notifyOffer(Context context, OfferInfo o) {
        // Offers without a target URL, or whose URL has no referrer parameter, are skipped and
        // nothing is stored.
        if (TextUtils.isEmpty(o.getTargetUrl())) {
            return;
        }
        String referrer = Uri.parse(o.getTargetUrl()).getQueryParameter("referrer");
        if (TextUtils.isEmpty(referrer)) {
            return;
        }
        LogUtils.debug("AdsBusinessLib", "notifyOffer save referrer, packageName = " + o.getPackageName());
        // Each call inserts a new row, so calling twice for one offer stores it twice.
        PendingOfferStore.savePendingRecord(context,
                new EffectRecord(o.getPackageName(), referrer, String.valueOf(o.getAdsPosition()), o.getRequestId()));
    }
}
