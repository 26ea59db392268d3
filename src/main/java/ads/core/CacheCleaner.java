/*
 * Removes stale cached slots from the manager's slot map, which it reaches through
 * AdsManagerInterface.
 */
package ads.core;

import com.mobovee.appsalib.adsinterface.AdsManagerInterface;

import java.util.Iterator;
import java.util.Map;

public class CacheCleaner {

    // Drops the cached slots that are older than the given number of seconds.
    public static void clean(long seconds) {
        // A null entry or a null map means there is nothing to clean.
        AdsManagerInterface entry = AdsManagerInterface.getAdsManagerInterface(null);
        if (entry == null || entry.getAdsInfoMap() == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // Removing through the iterator lets entries be dropped during the scan without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<Integer, AdSlot>> iter = entry.getAdsInfoMap().entrySet().iterator();
        while (iter.hasNext()) {
            AdSlot slot = iter.next().getValue();
            // createTime is parsed as epoch milliseconds; e.g. seconds = 3600 drops a cached slot
            // created more than 3,600,000 ms ago. Slots not flagged as cached are kept whatever
            // their age.
            if (slot.cached && now - Long.parseLong(slot.createTime) > seconds * 1000L) {
                iter.remove();
            }
        }
    }
}
