/*
 * Stand-in for the DCloud ad core's network loader (the ad networks cannot run here): load keeps
 * the listener, and the network's answer comes when the test, acting as the network, calls loaded
 * or failed. A real network is told its bidding result; the stand-in keeps nothing, so a test that
 * wants to see it overrides biddingFail.
 */
package io.dcloud.sdk.core.module;

public class DCBaseAOLLoader {

    public interface LoadListener {
        void onLoaded(DCBaseAOLLoader loader, DCBaseAOL ad);

        void onError(DCBaseAOLLoader loader, int code, String message);
    }

    private LoadListener listener;

    public void load(LoadListener listener) {
        this.listener = listener;
    }

    /**
     * The network yields an ad. Does nothing before load.
     */
    public void loaded(DCBaseAOL ad) {
        if (listener != null) {
            listener.onLoaded(this, ad);
        }
    }

    /**
     * The network fails with code. Does nothing before load.
     */
    public void failed(int code, String message) {
        if (listener != null) {
            listener.onError(this, code, message);
        }
    }

    /**
     * This loader's ad lost to winPrice, or was not ready in time; reason says why.
     */
    public void biddingFail(int winPrice, int secondPrice, int reason) {
    }
}
