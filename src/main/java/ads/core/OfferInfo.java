/*
 * Models one offer, which the listener interface sees as an MvOfferInfo. It carries the server's
 * offer fields plus local state: request id, position and type set by the loader, a status with
 * cumulative flag bits, show time, APK path, download status and retry count. fromJson and toJson
 * use the same keys, so an offer read from the server or from a stored row and then written back
 * keeps every field. count is a remaining budget that decrementCount lowers by one.
 */
package ads.core;

import com.mobovee.ads.MvOfferInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferInfo implements MvOfferInfo {
    /**
     * The status values are distinct bits, so they can be combined in flag.
     */
    public static final int STATUS_REPORTED = 1;
    public static final int STATUS_ACTIVE = 2;
    public static final int STATUS_CLICKED = 4;

    private String appKey;
    private String packageName;
    private String appName;
    private String description;
    private String iconUrl;
    private String targetUrl;
    private int count;
    private int requestId;
    private int adsPosition;
    private int offerType;
    private int status;
    private int flag;
    private String timestamp;
    private long showTime;
    private String apkPath;
    private int downloadStatus;
    private int retryCount;

    // One JSON form serves both the server's reply and the stored row.
    static OfferInfo fromJson(JSONObject json) {
        OfferInfo o = new OfferInfo();
        o.appKey = json.optString("appKey");
        o.packageName = json.optString("packageName");
        o.appName = json.optString("appName");
        o.description = json.optString("description");
        o.iconUrl = json.optString("iconUrl");
        o.targetUrl = json.optString("targetUrl");
        // count defaults to 1 when absent, while the other int fields default to 0.
        o.count = json.optInt("count", 1);
        o.requestId = json.optInt("requestId");
        o.adsPosition = json.optInt("adsPosition");
        o.offerType = json.optInt("offerType");
        o.status = json.optInt("status");
        o.flag = json.optInt("flag");
        // timestamp is kept as text and defaults to "0" when absent.
        o.timestamp = json.optString("timestamp", "0");
        o.showTime = json.optLong("showTime");
        o.apkPath = json.optString("apkPath");
        o.downloadStatus = json.optInt("downloadStatus");
        o.retryCount = json.optInt("retryCount");
        return o;
    }

    String toJson() {
        try {
            return new JSONObject().put("appKey", appKey).put("packageName", packageName).put("appName", appName)
                    .put("description", description).put("iconUrl", iconUrl).put("targetUrl", targetUrl)
                    .put("count", count).put("requestId", requestId).put("adsPosition", adsPosition)
                    .put("offerType", offerType).put("status", status).put("flag", flag).put("timestamp", timestamp)
                    .put("showTime", showTime).put("apkPath", apkPath).put("downloadStatus", downloadStatus)
                    .put("retryCount", retryCount).toString();
        } catch (JSONException e) {
            // JSONObject.put rejects only null names and non-finite doubles. Here all names are
            // literals and all values are strings, ints or longs, so the checked exception is
            // wrapped instead of declared.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int getOfferId() {
        return requestId;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public int getAdPosition() {
        return adsPosition;
    }

    @Override
    public String getAppName() {
        return appName;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getIconUrl() {
        return iconUrl;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public int getAdsPosition() {
        return adsPosition;
    }

    public void setAdsPosition(int adsPosition) {
        this.adsPosition = adsPosition;
    }

    public int getOfferType() {
        return offerType;
    }

    public void setOfferType(int offerType) {
        this.offerType = offerType;
    }

    /**
     * status keeps only the latest value, while flag keeps every status ever set; e.g.
     * setStatus(STATUS_REPORTED) then setStatus(STATUS_CLICKED) leaves status 4 and flag 5.
     */
    public void setStatus(int status) {
        this.status = status;
        this.flag |= status;
    }

    public int getFlag() {
        return flag;
    }

    /**
     * Returns true if any bit of mask is set; e.g. hasFlag(STATUS_ACTIVE | STATUS_CLICKED) is true
     * when flag is 4.
     */
    public boolean hasFlag(int mask) {
        return (flag & mask) != 0;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public long getShowTime() {
        return showTime;
    }

    public void setShowTime(long showTime) {
        this.showTime = showTime;
    }

    public String getApkPath() {
        return apkPath;
    }

    public void setApkPath(String apkPath) {
        this.apkPath = apkPath;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Stores the given value plus one, not the held value plus one; e.g. updateRetryCount(2) sets
     * 3 whatever was held before.
     */
    public void updateRetryCount(int retryCount) {
        this.retryCount = retryCount + 1;
    }

    /**
     * Sets download status to 1 and clears the retry count before a new download.
     */
    public void prepareDownload() {
        this.downloadStatus = 1;
        this.retryCount = 0;
    }

    public void decrementCount() {
        // count is not clamped, so it goes below zero if it is decremented past zero.
        count--;
    }

    public int getRemainingCount() {
        return count;
    }
}
