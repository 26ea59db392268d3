/*
 * Holds one pending referrer record: a package, its referrer, the ad position as text and a
 * request id. OfferNotifier builds one from an offer, and PendingOfferStore writes and reads it as
 * a row of the pending table.
 */
package ads.core;

public class EffectRecord {
    private final String packageName;
    private final String referrer;
    private final String position;
    private final int requestId;

    public EffectRecord(String packageName, String referrer, String position, int requestId) {
        this.packageName = packageName;
        this.referrer = referrer;
        this.position = position;
        this.requestId = requestId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getReferrer() {
        return referrer;
    }

    public String getPosition() {
        return position;
    }

    public int getRequestId() {
        return requestId;
    }
}
