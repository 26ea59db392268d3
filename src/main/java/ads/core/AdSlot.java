/*
 * Holds per-request state in the manager's slot map: the build that asked for ads, the offers
 * received, the request id, the creation time and a cached flag.
 */
package ads.core;

import com.mobovee.ads.MvNativeAdBuild;

import java.util.List;

public class AdSlot {
    final AdsManager manager;
    List<OfferInfo> offers;
    MvNativeAdBuild adBuild;
    int requestId;
    String createTime;
    boolean cached;

    AdSlot(AdsManager manager, MvNativeAdBuild build) {
        this.manager = manager;
        this.adBuild = build;
    }
}
