/*
 * Stamps the current time as the show time on the offer that AdsManager.findOffer returns and
 * saves it; if no offer matches, nothing changes.
 */
package ads.core;

import android.content.Context;

import java.util.Map;

public class ShowRecorder {

    public static void record(Context context, int requestId, String pkg, Map<Integer, AdSlot> map) {
        OfferInfo o = AdsManager.findOffer(context, requestId, pkg, map);
        if (o != null) {
            o.setShowTime(System.currentTimeMillis());
            new OfferDao(context).update(o);
        }
    }
}
