/*
 * Describes one queued GET: context, full URL, an optional hot-key listener, an optional result
 * callback and a requestCode that callbacks use to tell requests apart. The callback is set before
 * enqueue, since the worker reads it when the request runs.
 */
package ads.core;

import android.content.Context;

import com.mobovee.ads.MvHotKeyListener;

public class OfferRequest {
    final Context context;
    final String url;
    final MvHotKeyListener hotKeyListener;
    DownloadCallback callback;
    public int requestCode;

    public OfferRequest(Context context, String url, MvHotKeyListener hotKeyListener) {
        this.context = context;
        this.url = url;
        this.hotKeyListener = hotKeyListener;
    }

    public void setDownloadCallback(DownloadCallback callback) {
        this.callback = callback;
    }
}
