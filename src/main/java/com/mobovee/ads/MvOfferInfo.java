/*
 * Read-only view of one offer: its id, package, ad position, app name, description and icon URL.
 */
package com.mobovee.ads;

public interface MvOfferInfo {
    int getOfferId();

    String getPackageName();

    int getAdPosition();

    String getAppName();

    String getDescription();

    String getIconUrl();
}
