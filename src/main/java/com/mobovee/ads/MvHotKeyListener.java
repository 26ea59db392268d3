/*
 * Receives a loaded list of hot-key strings, or the error that stopped the load.
 */
package com.mobovee.ads;

import java.util.List;

public interface MvHotKeyListener {
    void onHotKeyLoaded(List<String> keys);

    void onHotKeyFailed(AdError error);
}
