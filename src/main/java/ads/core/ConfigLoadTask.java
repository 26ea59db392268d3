/*
 * Queues one GET of the server's /config path, tagged with request code 5565 so that
 * ServerReplyHandler passes the reply to AdConfig.load.
 */
package ads.core;

final class ConfigLoadTask implements Runnable {
    final AdsManager manager;

    ConfigLoadTask(AdsManager manager) {
        this.manager = manager;
    }

    // Reads the ad config from the server at start.
    @Override
    public void run() {
        OfferRequest request = new OfferRequest(manager.context, AdConfig.getServerUrl(manager.context) + "/config", null);
        request.requestCode = 5565;
        request.setDownloadCallback(new ServerReplyHandler(manager));
        RequestQueue.getInstance().enqueue(request);
    }
}
