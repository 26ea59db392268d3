package ads.core;

import com.mobovee.appsalib.adsinterface.AdsManagerInterface;

public class OfferTypeChecker {

    public static boolean isOfferTypeAllowed(int adsPosition) {
        return AdsManagerInterface.checkIsGetSpecialOffer(adsPosition);
    }
}
