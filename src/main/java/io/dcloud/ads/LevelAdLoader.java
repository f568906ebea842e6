/*
 * Picks the winning ads for a slot, either across traffic levels or from one pool ranked by price,
 * and reports bidding results. load marks that a selection was requested, collects results, and
 * then either fails or calls selectAds. selectAds records winPrice and secondPrice, which
 * notifyBiddingSuccess, reportFailure and the failure handlers later pass to the ads and loaders.
 * Those failure handlers report a loss only once selection was requested or loading has finished.
 */
package io.dcloud.ads;

import android.app.Activity;

import io.dcloud.sdk.core.entry.DCloudAOLSlot;
import io.dcloud.sdk.core.module.DCBaseAOL;
import io.dcloud.sdk.core.module.DCBaseAOLLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LevelAdLoader extends AdLoaderBase implements AdLevelListener{
    /**
     * Both prices stay 0 until selectAds sets them. secondPrice keeps its previous value when no
     * ad loses.
     */
    private int winPrice = 0,secondPrice = 0;
    public LevelAdLoader(DCloudAOLSlot slot, Activity activity) {
        super(slot, activity);
    }

    @Override
    public void setFloorPrice(int floorPrice) {
        // 只在新值更低或当前值无效时更新
        if (floorPrice < this.floorPrice || this.floorPrice < 0){
            this.floorPrice = floorPrice;
        }
    }

    @Override
    public boolean canLoad(int errCode) {
        return true;
    }
    @Override
    public boolean hasMore(){
        return true;
    }
    @Override
    public void onLevelChanged(int level) {

    }

    @Override
    public int getLevel(){
        return super.getLevel();
    }

    @Override
    public void load(){
        // The flag is set before the finished check, so later failures are reported as losses even
        // when load returns early.
        selectRequested = true;
        if(finished){
            return;
        }
        collectResults();
        // Fails when loadedAds is empty, even though the level path in selectAds reads levelAds
        // instead.
        if(loadedAds.isEmpty()){
            notifyFail();
        }else{
            selectAds();
        }
    }

    @Override
    public void notifyBiddingSuccess() {
        // Which of the two is set depends on the path selectAds took, so both are checked for
        // null.
        if (winnerAds != null) {
            for (DCBaseAOL dcAd : winnerAds) {
                dcAd.biddingSuccess(winPrice, secondPrice);
            }
        }
        if (winnerAd != null) {
            winnerAd.biddingSuccess(winPrice, secondPrice);
        }
    }

    @Override
    protected void selectAds() {
        // Selection runs when loading is complete or when load has asked for it.
        if(isLoadComplete() || selectRequested){
            //流量层级流程
            if (isLevelLoad()) {
                // 流量层级流程加载流程。处理获胜广告、竞败通知
                if (levelAds.size() > 0) {
                    // All level lists are merged into one list and sorted, and the code treats
                    // index 0 as the top price.
                    Iterator<List<DCBaseAOL>> iter = levelAds.values().iterator();
                    List<DCBaseAOL> result = new ArrayList<DCBaseAOL>();
                    while (iter.hasNext()) {
                        result.addAll(iter.next());
                    }
                    sorter.sort(result);
                    AdLog.log("level load success,total ads:" + result.size());
                    // 第二价格取竞败广告中的第一个
                    if(result.size() > slot.getCount() ){
                        winnerAds = result.subList(0, slot.getCount());
                        winPrice = winnerAds.get(0).getPrice();
                        List<DCBaseAOL> failList = result.subList(slot.getCount(), result.size());
                        secondPrice = failList.get(0).getPrice();
                        for(DCBaseAOL fail:failList){
                            fail.biddingFail(winPrice,secondPrice,2);
                        }
                    }else {
                        winnerAds = result;
                        winPrice = winnerAds.get(0).getPrice();
                    }
                    notifySuccess();
                } else {
                    notifyFail();
                }
                return;
            }
            //否则为同流量竞价
            if(loadedAds.size() > 0){
                sorter.sort(loadedAds);
                // 获胜的广告
                winnerAd = loadedAds.remove(0);
                cachedAds.remove(winnerAd);
                winPrice = winnerAd.getPrice();
                // 下一个需要上报竞败
                if (loadedAds.size() >= 1) {
                    DCBaseAOL fail = loadedAds.remove(0);
                    cachedAds.remove(fail);
                    secondPrice = fail.getPrice();
                    fail.biddingFail(winPrice,secondPrice,2);
                    for(DCBaseAOL other : loadedAds){
                        other.biddingFail(winPrice, secondPrice, 2);
                    }
                }
                for (DCBaseAOLLoader item : loaders) {
                    item.biddingFail(winPrice, secondPrice, 3);
                }
                notifySuccess();
            }else{
                notifyFail();
            }
        }
    }


    @Override
    public void reportFailure(int err){
        if (winnerAd != null) {
            winnerAd.biddingFail(winPrice, secondPrice, err);
        }
    }

    @Override
    public void handleLevelError(DCBaseAOLLoader ad, List list, AdError error) {
        // Before selection is requested or loading has finished, the error is only delegated and
        // no loss is reported.
        if (selectRequested || finished) {
            ad.biddingFail(winPrice, secondPrice, 1);
        }
        super.handleLevelError(ad, list, error);
    }

    @Override
    public void handleLoadFailure(DCBaseAOLLoader loader, AdError error) {
        if (selectRequested || finished) {
            // Error code -5000 is reported as loss code 1; every other error is reported as code
            // 3.
            if (error.getCode() == -5000) {
                loader.biddingFail(winPrice, secondPrice, 1);
            } else {
                loader.biddingFail(winPrice, secondPrice, 3);
            }
        }
        super.handleLoadFailure(loader, error);
    }

}
