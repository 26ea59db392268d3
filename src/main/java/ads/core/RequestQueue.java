/*
 * Runs HTTP GET requests one at a time on a single background thread and reports each result to
 * the request's callback on that same thread. init creates the worker once and must run before
 * enqueue, which otherwise has no executor. Replies are read fully as UTF-8 text, and any non-200
 * status or I/O error becomes a failure with code 1001.
 */
package ads.core;

import android.content.Context;

import com.mobovee.ads.AdError;
import com.mobovee.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestQueue {
    private static final RequestQueue instance = new RequestQueue();

    private ExecutorService worker;

    public static RequestQueue getInstance() {
        return instance;
    }

    /**
     * Repeat calls keep the first executor, and the context isn't used.
     */
    public synchronized void init(Context context) {
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * Requests run in the order they were enqueued, because the executor has one thread.
     */
    public synchronized void enqueue(final OfferRequest request) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                String reply;
                try {
                    reply = get(request.url);
                } catch (IOException e) {
                    LogUtils.error("AdsBusinessLib", "request failed " + request.url + ": " + e);
                    if (request.callback != null) {
                        // String.valueOf turns a null exception message into the text "null".
                        request.callback.onDownloadFailed(request, new AdError(1001, String.valueOf(e.getMessage())));
                    }
                    return;
                }
                // Without a callback the reply is read and then dropped.
                if (request.callback != null) {
                    request.callback.onDownloadSuccess(request, reply);
                }
            }
        });
    }

    private static String get(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Connect and read each time out after 15 seconds. The resulting IOException ends up in
        // onDownloadFailed.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        try {
            int code = conn.getResponseCode();
            // Only 200 counts as success; e.g. a 204 reply is reported as "HTTP 204".
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            // disconnect runs on every path, including the exception thrown for a non-200 code.
            conn.disconnect();
        }
    }
}
