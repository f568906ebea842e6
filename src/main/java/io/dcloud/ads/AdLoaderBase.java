package io.dcloud.ads;

import android.app.Activity;

import io.dcloud.sdk.core.entry.DCloudAOLSlot;
import io.dcloud.sdk.core.module.DCBaseAOL;
import io.dcloud.sdk.core.module.DCBaseAOLLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Runs the loaders of one ad slot and hands what they yield to selectAds, which picks the winners.
 * start runs every loader at once; startLevels runs them traffic level by level. A loader leaves
 * loaders when it answers: its ad goes to cachedAds (and to levelAds under the current level when
 * levels are in use), its error to handleLevelError or handleLoadFailure. Once no loader is left and
 * no further level is to run, finished is set and, unless load() already asked for a selection,
 * collectResults and selectAds run. Loaders answer on the thread that started them.
 */
public abstract class AdLoaderBase {

    /**
     * Tells the host the outcome of the selection.
     */
    public interface Listener {
        /**
         * The winning ads, best first.
         */
        void onSuccess(List<DCBaseAOL> ads);

        /**
         * No ad was loaded.
         */
        void onFail();
    }

    /**
     * The error of an ad priced under the floor price.
     */
    public static final int ERROR_UNDER_FLOOR = -5000;

    protected final DCloudAOLSlot slot;
    protected final Activity activity;
    /**
     * An ad priced under it counts as a failed load with ERROR_UNDER_FLOOR; negative means none.
     */
    protected int floorPrice = -1;
    /**
     * Set by load() once the host asked for a selection.
     */
    protected boolean selectRequested;
    /**
     * Set once no loader is left to answer.
     */
    protected boolean finished;
    /**
     * The ads the selection picks from; collectResults fills it from cachedAds.
     */
    protected final List<DCBaseAOL> loadedAds = new ArrayList<>();
    /**
     * Every ad loaded and not used yet.
     */
    protected final List<DCBaseAOL> cachedAds = new ArrayList<>();
    /**
     * With traffic levels: the ads loaded, by level.
     */
    protected final Map<Integer, List<DCBaseAOL>> levelAds = new TreeMap<>();
    /**
     * The winners of a selection by level.
     */
    protected List<DCBaseAOL> winnerAds;
    /**
     * The winner of a selection by bidding.
     */
    protected DCBaseAOL winnerAd;
    /**
     * The loaders still loading.
     */
    protected final List<DCBaseAOLLoader> loaders = new ArrayList<>();
    protected final Sorter sorter = new Sorter();

    private Listener listener;
    /**
     * The levels not started yet; null when levels are not in use.
     */
    private TreeMap<Integer, List<DCBaseAOLLoader>> levels;
    private int level = -1;

    public AdLoaderBase(DCloudAOLSlot slot, Activity activity) {
        this.slot = slot;
        this.activity = activity;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Starts every loader at once, without traffic levels.
     */
    public void start(List<DCBaseAOLLoader> all) {
        startLoaders(all);
    }

    /**
     * Loads by traffic level, lowest key first. The next level starts once every loader of the
     * current one has answered, while hasMore() and no selection was asked; canLoad(code) false
     * after an error drops the levels not started yet.
     */
    public void startLevels(Map<Integer, List<DCBaseAOLLoader>> byLevel) {
        levels = new TreeMap<>(byLevel);
        nextLevel();
    }

    /**
     * The traffic level loading now; -1 without levels.
     */
    public int getLevel() {
        return level;
    }

    /**
     * Asks for the selection now, even with loads still pending.
     */
    public abstract void load();

    /**
     * Picks the winners from loadedAds (or levelAds) and calls notifySuccess or notifyFail.
     */
    protected abstract void selectAds();

    public abstract void setFloorPrice(int floorPrice);

    /**
     * Whether loading may go on to further levels after a loader failed with errCode.
     */
    public abstract boolean canLoad(int errCode);

    /**
     * Whether to go on to the next level once the current one has answered.
     */
    public abstract boolean hasMore();

    /**
     * Tells the winners they won.
     */
    public abstract void notifyBiddingSuccess();

    /**
     * Tells the winner the host could not use it, with the host's error.
     */
    public abstract void reportFailure(int err);

    /**
     * Puts the cached ads not yet in loadedAds there.
     */
    protected void collectResults() {
        for (DCBaseAOL ad : cachedAds) {
            if (!loadedAds.contains(ad)) {
                loadedAds.add(ad);
            }
        }
    }

    protected boolean isLoadComplete() {
        return finished;
    }

    protected boolean isLevelLoad() {
        return levels != null;
    }

    protected void notifySuccess() {
        List<DCBaseAOL> ads = winnerAds != null ? winnerAds : Collections.singletonList(winnerAd);
        AdLog.log("load success, winners: " + ads.size());
        if (listener != null) {
            listener.onSuccess(ads);
        }
    }

    protected void notifyFail() {
        AdLog.log("load failed: no ad");
        if (listener != null) {
            listener.onFail();
        }
    }

    /**
     * A loader of the current level failed; list holds the loaders still loading.
     */
    public void handleLevelError(DCBaseAOLLoader ad, List list, AdError error) {
        AdLog.log("level " + level + " load error " + error.getCode() + ": " + error.getMessage()
                + ", still loading: " + list.size());
    }

    /**
     * A loader failed (without levels).
     */
    public void handleLoadFailure(DCBaseAOLLoader loader, AdError error) {
        AdLog.log("load error " + error.getCode() + ": " + error.getMessage());
    }

    private void nextLevel() {
        Map.Entry<Integer, List<DCBaseAOLLoader>> next = levels.pollFirstEntry();
        level = next.getKey();
        if (this instanceof AdLevelListener) {
            ((AdLevelListener) this).onLevelChanged(level);
        }
        startLoaders(next.getValue());
    }

    private void startLoaders(List<DCBaseAOLLoader> list) {
        loaders.addAll(list);
        if (list.isEmpty()) {
            proceed(moveOn());
            return;
        }
        DCBaseAOLLoader.LoadListener loadListener = new DCBaseAOLLoader.LoadListener() {
            @Override
            public void onLoaded(DCBaseAOLLoader loader, DCBaseAOL ad) {
                onAdLoaded(loader, ad);
            }

            @Override
            public void onError(DCBaseAOLLoader loader, int code, String message) {
                onAdError(loader, new AdError(code, message));
            }
        };
        for (DCBaseAOLLoader loader : new ArrayList<>(list)) {
            loader.load(loadListener);
        }
    }

    private void onAdLoaded(DCBaseAOLLoader loader, DCBaseAOL ad) {
        if (floorPrice >= 0 && ad.getPrice() < floorPrice) {
            onAdError(loader, new AdError(ERROR_UNDER_FLOOR, "price " + ad.getPrice() + " under floor " + floorPrice));
            return;
        }
        // A loader that has answered already is not heard again.
        if (!loaders.remove(loader)) {
            return;
        }
        cachedAds.add(ad);
        if (isLevelLoad()) {
            List<DCBaseAOL> ads = levelAds.get(level);
            if (ads == null) {
                ads = new ArrayList<>();
                levelAds.put(level, ads);
            }
            ads.add(ad);
        }
        AdLog.log("ad loaded, price " + ad.getPrice());
        proceed(moveOn());
    }

    private void onAdError(DCBaseAOLLoader loader, AdError error) {
        if (!loaders.remove(loader)) {
            return;
        }
        if (isLevelLoad() && !canLoad(error.getCode())) {
            levels.clear();
        }
        // finished is set before the handlers run, so the last loader's failure is already after
        // loading finished.
        boolean nextLevel = moveOn();
        if (isLevelLoad()) {
            handleLevelError(loader, loaders, error);
        } else {
            handleLoadFailure(loader, error);
        }
        proceed(nextLevel);
    }

    /**
     * Whether loading goes on to the next level; sets finished once nothing is left to load.
     */
    private boolean moveOn() {
        if (!loaders.isEmpty()) {
            return false;
        }
        if (levels != null && !levels.isEmpty() && !selectRequested && hasMore()) {
            return true;
        }
        finished = true;
        return false;
    }

    private void proceed(boolean nextLevel) {
        if (nextLevel) {
            nextLevel();
        } else if (finished && !selectRequested) {
            collectResults();
            selectAds();
        }
    }

    /**
     * Sorts ads by price, highest first.
     */
    public static class Sorter {
        public void sort(List<DCBaseAOL> ads) {
            Collections.sort(ads, (a, b) -> Integer.compare(b.getPrice(), a.getPrice()));
        }
    }
}
