package ads.core;

final class OfferLoadTask implements Runnable {
    final AdsManager manager;

    OfferLoadTask(AdsManager manager) {
        this.manager = manager;
    }

    // Reads the ad config from the server at start.
    @Override
    public void run() {
        OfferRequest request = new OfferRequest(manager.context, AdConfig.getServerUrl(manager.context) + "/config", null);
        request.requestCode = 5565;
        request.setDownloadCallback(new OfferListenerImpl(manager));
        DownloadManager2.getInstance().enqueue(request);
    }
}
