/*
 * Stand-in for the DCloud ad core's loaded ad (the ad networks cannot run here): an ad with the
 * price it was bid at. A real network is told its bidding result; the stand-in keeps nothing, so a
 * test that wants to see the result overrides biddingSuccess and biddingFail.
 */
package io.dcloud.sdk.core.module;

public class DCBaseAOL {
    private final int price;

    public DCBaseAOL(int price) {
        this.price = price;
    }

    public int getPrice() {
        return price;
    }

    /**
     * The ad won, at winPrice; secondPrice is the best losing price.
     */
    public void biddingSuccess(int winPrice, int secondPrice) {
    }

    /**
     * The ad lost to winPrice; reason says why (e.g. 2: outbid).
     */
    public void biddingFail(int winPrice, int secondPrice, int reason) {
    }
}
