/*
 * Downloads an offer's file to its apk path on one background thread and reports the outcome.
 * download queues work on a single-thread executor, so downloads run one at a time in call order.
 * Each download sets the offer's status on the worker thread, then posts the listener call to the
 * main looper. The listener is a volatile field read at delivery time, so one set after a download
 * starts still receives its result.
 */
package com.appsalib.downlodmanager;

import android.content.Context;
import android.os.Handler;

import com.mobovee.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ads.core.OfferInfo;

public class AdsDownloadManager {
    /**
     * Created once by getInstance; the context passed on any later call is ignored.
     */
    private static AdsDownloadManager instance;

    private final Handler mainHandler;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile IDownloadState downloadState;

    private AdsDownloadManager(Context context) {
        // Only the main looper is taken from the context; the context itself is not stored.
        this.mainHandler = new Handler(context.getMainLooper());
    }

    public static synchronized AdsDownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdsDownloadManager(context);
        }
        return instance;
    }

    public void setDownloadState(IDownloadState state) {
        this.downloadState = state;
    }

    // Fetches the offer's target URL into its apk path; the state is told on the main thread.
    public void download(final OfferInfo offer) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // Starts as done; only an IOException from fetch switches it to failed.
                int state = IDownloadState.STATE_DONE;
                try {
                    fetch(offer.getTargetUrl(), new File(offer.getApkPath()));
                } catch (IOException e) {
                    LogUtils.error("AdsDownloadManager", "download failed " + offer.getPackageName() + ": " + e);
                    state = IDownloadState.STATE_FAILED;
                }
                offer.setDownloadStatus(state);
                final int result = state;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Read once into a local, so a concurrent setDownloadState cannot make it
                        // null between the check and the call.
                        IDownloadState listener = downloadState;
                        if (listener != null) {
                            listener.onStateChanged(offer.getPackageName(), result, offer.getRequestId());
                        }
                    }
                });
            }
        });
    }

    private static void fetch(String url, File file) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Allows 15 s to connect and 30 s between reads. A timeout raises an IOException, which is
        // reported as failed.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        try {
            // Any final status other than 200 fails the download.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            // Parent directories are created, and an existing file at the path is overwritten.
            file.getParentFile().mkdirs();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                // Output is closed before input. The connection is dropped in the outer finally
                // even when the status check throws.
                out.close();
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }
}
