/*
 * Receives either the offers fetched for an ad position or the error that stopped them.
 */
package com.mobovee.ads;

import java.util.List;

public interface MvAdListener {
    void getOfferResult(int adPosition, List<MvOfferInfo> offers);

    void onError(AdError error);
}
