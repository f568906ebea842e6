/*
 * Tests of LevelAdLoader, which collects ads from DCBaseAOLLoader instances, either level by level
 * with startLevels or all together with start. It hands the listener the highest-priced ads, up to
 * the slot's count, and then sends bidding reports to winners and losers. The test class is the
 * listener and writes prices or "fail" into outcome; the Ad and Loader subclasses add each report
 * to log so that the order and the arguments can be checked.
 */
package io.dcloud.ads;

import static org.junit.Assert.*;

import io.dcloud.sdk.core.entry.DCloudAOLSlot;
import io.dcloud.sdk.core.module.DCBaseAOL;
import io.dcloud.sdk.core.module.DCBaseAOLLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LevelAdLoaderTest implements AdLoaderBase.Listener {
    /** The bidding reports, in order, and the listener's outcome. */
    String log = "", outcome;

    class Ad extends DCBaseAOL {
        Ad(int price) { super(price); }
        /**
         * In the asserts, w is the top winning price and s the highest losing price: 300 and 100
         * in the level test, 500 and 300 in the bidding test.
         */
        @Override public void biddingSuccess(int w, int s) { log += getPrice() + " won " + w + "," + s + ";"; }
        @Override public void biddingFail(int w, int s, int c) { log += getPrice() + " lost " + w + "," + s + "," + c + ";"; }
    }

    class Loader extends DCBaseAOLLoader {
        @Override public void biddingFail(int w, int s, int c) { log += "loader lost " + w + "," + s + "," + c + ";"; }
    }

    public void onSuccess(List<DCBaseAOL> ads) {
        outcome = "";
        for (DCBaseAOL a : ads) outcome += a.getPrice() + ";";
    }

    public void onFail() { outcome = "fail"; }

    LevelAdLoader loader(int count) {
        // The slot count is how many ads the listener is given.
        LevelAdLoader l = new LevelAdLoader(new DCloudAOLSlot(count), null);
        l.setListener(this);
        return l;
    }

    @Test
    public void levelsGiveTheBestCountAds() {
        Loader a = new Loader(), b = new Loader(), c = new Loader();
        LevelAdLoader l = loader(2);
        // Level 1 holds a and b, level 2 holds c; once both level-1 loaders report, the loader
        // moves on to level 2.
        l.startLevels(Map.of(1, List.of(a, b), 2, List.of(c)));
        a.loaded(new Ad(100));
        b.loaded(new Ad(300));
        assertEquals(2, l.getLevel());
        c.loaded(new Ad(200));
        // With count 2, the ads at 300 and 200 beat 100 and are handed over highest first.
        assertEquals("300;200;", outcome);
        l.notifyBiddingSuccess();
        // The loser is reported first, with code 2, and the winners after it.
        assertEquals("100 lost 300,100,2;300 won 300,100;200 won 300,100;", log);
    }

    @Test
    public void biddingGivesTheBestAdAndReportsLosers() {
        Loader[] ls = new Loader[6];
        for (int i = 0; i < 6; i++) ls[i] = new Loader();
        LevelAdLoader l = loader(1);
        l.start(List.of(ls));
        ls[0].loaded(new Ad(100));
        ls[1].loaded(new Ad(500));
        ls[2].loaded(new Ad(300));
        ls[3].failed(-1, "no fill"); // before any selection: not reported
        l.load();
        // With count 1, only the highest price, 500, is handed over.
        assertEquals("500;", outcome);
        ls[4].failed(-5000, "low");
        ls[5].failed(7, "timeout");
        l.notifyBiddingSuccess();
        assertEquals("300 lost 500,300,2;100 lost 500,300,2;loader lost 500,300,3;loader lost 500,300,3;"
                + "loader lost 500,300,1;loader lost 500,300,3;500 won 500,300;", log);
        log = "";
        // reportFailure reports the winner as lost, keeping w and s and using the given code.
        l.reportFailure(9); // the host could not show the winner
        assertEquals("500 lost 500,300,9;", log);
    }

    @Test
    public void floorPriceAndNothingLoaded() {
        LevelAdLoader l = loader(1);
        l.setFloorPrice(100); // replaces the unset one; then it only lowers
        l.setFloorPrice(200);
        // 200 is above the floor of 100, so it is ignored.
        assertEquals(100, l.floorPrice);
        l.setFloorPrice(50);
        assertEquals(50, l.floorPrice);
        // Under the floor: error -5000; the last loader, so loading has finished.
        Loader a = new Loader();
        l.start(List.of(a));
        a.loaded(new Ad(10));
        // With no winner both prices are 0, and the ad under the floor is reported through its
        // loader with code 1.
        assertEquals("loader lost 0,0,1;", log);
        assertEquals("fail", outcome);
        outcome = null;
        // With no loaders at all, load fails at once.
        loader(1).load();
        assertEquals("fail", outcome);
    }
}
