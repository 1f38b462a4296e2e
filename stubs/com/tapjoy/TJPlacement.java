// Stand-in for a Tapjoy placement: requestContent answers on the main looper (success, then content
// ready unless no fill); showContent plays the empty ad in the SDK's order (show, video start, video
// complete, dismiss).
package com.tapjoy;

public class TJPlacement {
    private final String name;
    private final TJPlacementListener listener;
    private TJPlacementVideoListener videoListener;
    private volatile boolean available;
    private volatile boolean ready;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public String getName() { return name; }

    public boolean isContentAvailable() { return available; }

    public boolean isContentReady() { return ready; }

    public void setVideoListener(TJPlacementVideoListener listener) { videoListener = listener; }

    public void requestContent() {
        Tapjoy.MAIN.post(() -> {
            if (!Tapjoy.isConnected()) {
                if (listener != null) listener.onRequestFailure(this, new TJError(-1, "SDK not connected"));
                return;
            }
            available = !Tapjoy.noFill;
            if (listener != null) listener.onRequestSuccess(this);
            if (available) {
                ready = true;
                if (listener != null) listener.onContentReady(this);
            }
        });
    }

    /**
     * Never calls onClick, onPurchaseRequest or onRewardRequest, which the SDK calls on user
     * actions in the ad.
     */
    public void showContent() {
        boolean wasReady = ready;
        ready = false;
        available = false;
        Tapjoy.MAIN.post(() -> {
            if (!wasReady) {
                if (videoListener != null) videoListener.onVideoError(this, "content not ready");
                return;
            }
            if (listener != null) listener.onContentShow(this);
            if (videoListener != null) videoListener.onVideoStart(this);
            if (videoListener != null) videoListener.onVideoComplete(this);
            if (listener != null) listener.onContentDismiss(this);
        });
    }
}
