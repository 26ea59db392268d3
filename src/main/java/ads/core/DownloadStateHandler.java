package ads.core;

import com.appsalib.downlodmanager.IDownloadState;
import com.mobovee.utils.LogUtils;

/**
 * 下载状态回调处理器，实现 IDownloadState 接口。
 * 根据状态发送上报或发起重试，并把状态转发给内部广告监听器。
 */
final class DownloadStateHandler implements IDownloadState {
    final AdsOfferLoader owner;

    DownloadStateHandler(AdsOfferLoader loader) {
        this.owner = loader;
    }

    /**
     * 下载状态变化回调。
     * @param packageName 应用标识，用于匹配对应的 offer
     * @param state 状态码
     * @param requestId 请求ID，用于定位对应的广告请求
     */
    @Override
    public final void onStateChanged(String packageName, int state, int requestId) {
        LogUtils.debug("AdsBusinessLib", "onStateChanged appKey = " + packageName + " state = " + state);
        // Any Exception from lookup, reporting or the listener is printed and dropped, so none
        // leaves this callback.
        try {
            // STATE_DONE sends the completion report, then passes the same package name and request
            // id to saveAndInstall.
            if (state == STATE_DONE) {
                OfferInfo offer = AdsManager.findOffer(this.owner.context, requestId, packageName, this.owner.requestMap);
                // The stored row carries the state and retry count: an offer whose slot has left memory is read from it.
                offer.setDownloadStatus(state);
                new OfferDao(this.owner.context).update(offer);
                AdRequestSender sender = new AdRequestSender(this.owner.context, offer);
                sender.sendCompleteReport();
                AdsOfferLoader.saveAndInstall(this.owner, packageName, requestId);
            } else if (state == STATE_FAILED) {
                OfferInfo offer = AdsManager.findOffer(this.owner.context, requestId, packageName, this.owner.requestMap);
                if (offer != null) {
                    offer.setDownloadStatus(state);
                    int retryCount = offer.getRetryCount();
                    // Counts 0 to 2 go to retryDownload. From 3 on, the failure report is sent and
                    // saveAndInstall runs instead. With no matching offer, STATE_FAILED only forwards.
                    if (retryCount < 3) {
                        // 未达重试上限，再次尝试
                        AdsOfferLoader.retryDownload(this.owner, offer);
                        offer.updateRetryCount(retryCount);
                        new OfferDao(this.owner.context).update(offer);
                    } else {
                        // 超过重试上限，发送失败上报
                        new OfferDao(this.owner.context).update(offer);
                        AdRequestSender sender = new AdRequestSender(this.owner.context, offer);
                        sender.sendFailureReport();
                        AdsOfferLoader.saveAndInstall(this.owner, packageName, requestId);
                    }
                }
            }
            // 转发给内部广告监听器
            if (this.owner.requestMap != null) {
                AdSlot slot = this.owner.requestMap.get(requestId);
                if (slot != null && slot.adBuild != null && slot.adBuild.getMvInternalAdListener() != null) {
                    slot.adBuild.getMvInternalAdListener().onStateChanged(packageName, state, requestId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
