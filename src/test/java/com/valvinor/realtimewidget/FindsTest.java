/*
 * Checks ticker changes, order-book refreshes, display names and two stores under Robolectric
 * against the market server that MarketRun starts. Each test begins from Host.install, which
 * clears the app's singletons and static state. The change test runs four fetch paths in one round
 * and compares their results pair by pair. The order-book test swaps the AsyncTask executor for a
 * list, so the test decides when each fetch runs and on which thread.
 */
package com.valvinor.realtimewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;

import com.valvinor.exchanges.EXUtil;
import com.valvinor.exchanges.Ticker;
import com.valvinor.global.G;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Finds of issues 19, 20 and 22 that the fetchers, names, stores and the order book show when called as their callers do. */
@RunWith(RobolectricTestRunner.class)
public class FindsTest {
    Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.install(ctx);
    }

    /** Each list's changes by display name, all fetched within one second, since the stand-in's prices move. */
    @SafeVarargs
    final List<Map<String, Double>> changesInOneSecond(Callable<List<Ticker>>... lists) throws Exception {
        while (true) {
            // Deletes these three files first, so no list can come from an earlier round's fetch.
            for (String cache : new String[]{"_tk_2_BNC", "_tk_2_OKX", "_tk_v1_hub"}) new File(ctx.getFilesDir(), cache).delete();
            // A round counts only if it starts and ends in the same wall-clock second: a round
            // that starts at 1000 s and ends at 1001 s is thrown away and redone, since the
            // model's prices move with time.
            long t = System.currentTimeMillis() / 1000;
            List<Map<String, Double>> out = new ArrayList<>();
            for (Callable<List<Ticker>> list : lists) {
                Map<String, Double> m = new HashMap<>();
                // Keyed by display name, so lists from different fetchers line up by pair; a
                // repeated name keeps the last change.
                for (Ticker k : list.call()) m.put(k.dispName, k.change);
                out.add(m);
            }
            if (System.currentTimeMillis() / 1000 == t) return out;
        }
    }

    @Test
    public void okexChangesAreMeasuredAgainstTheOpen() throws Exception {
        // Each exchange of the stand-in is a constant factor off the others, so a pair changes by
        // the same percentage everywhere; Binance's change comes from the server as it is.
        List<Map<String, Double>> c = changesInOneSecond(
                () -> UtilTick.getTickers(ctx, G.EXID_BNC),
                () -> UtilTick.getTickers(ctx, G.EXID_OKEX),
                () -> UtilTickHUB.getOKXTickers(ctx),
                () -> List.of(UtilTick.getTicker(ctx, G.EXID_OKEX, "BTC-USDT"), UtilTick.getTicker(ctx, G.EXID_OKEX, "ETH-USDT"),
                        UtilTick.getTicker(ctx, G.EXID_OKEX, "ETH-BTC"), UtilTick.getTicker(ctx, G.EXID_OKEX, "IOTA-BTC")));
        // List 0, the G.EXID_BNC fetch, is the reference; each pair in every other list must match
        // its change within 1e-4, and a pair absent from a list also fails.
        for (String pair : new String[]{"BTC/USDT", "ETH/USDT", "ETH/BTC", "IOTA/BTC"})
            for (int i = 1; i < c.size(); i++)
                assertEquals(pair + " in list " + i, c.get(0).get(pair), c.get(i).get(pair), 1e-4);
    }

    @Test
    public void anOrderBookClosedAndReopenedKeepsOneRefreshChain() throws Exception {
        List<Runnable> queued = new ArrayList<>();
        // AsyncTasks now wait in queued, oldest at index 0, until the test runs them.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        OrderPop pop = new OrderPop(Robolectric.buildActivity(Activity.class).setup().get());
        pop.showPopup(G.EXID_BNC, "BTCUSDT");
        // Runs the first fetch here, then idles the looper so its result is posted and the next
        // refresh is queued.
        queued.remove(0).run();
        Host.idle(50, () -> false);
        // The next fetch waits its five seconds on a worker while the book is closed and reopened.
        Thread waiting = new Thread(queued.remove(0));
        waiting.start();
        // The 100 ms sleep lets the worker start its wait before the dialog goes away.
        Thread.sleep(100);
        Host.dialog().dismiss();
        Host.idle(50, () -> false);
        pop.showPopup(G.EXID_BNC, "BTCUSDT");
        // The reopened book's own fetch runs while the old worker still waits.
        queued.remove(0).run();
        Host.idle(50, () -> false);
        waiting.join();
        Host.idle(50, () -> false);
        // Once the old worker ends, exactly one refresh may be waiting, not one from each chain.
        assertEquals(1, queued.size());
        Host.dialog().dismiss();
    }

    @Test
    public void aTusdQuoteIsSplitOffOnlyAfterAFullBase() {
        assertEquals("BTC/TUSD", EXUtil.getDispName(G.EXID_BNC, "BTCTUSD"));
        // tIOTUSD ends in TUSD, yet must give IOT/USD, while BTCTUSD keeps TUSD as its quote.
        assertEquals("IOT/USD", EXUtil.getDispName(G.EXID_BF, "tIOTUSD"));
    }

    @Test
    public void storedPairsComeBackForTheAskedExchangeOrNotAtAll() {
        UtilDB db = new UtilDB(ctx);
        assertNull(db.getPairs(G.EXID_BNC));
        db.addPairs(G.EXID_BF, "tBTCUSD,tETHUSD");
        db.addPairs(G.EXID_BNC, "BTCUSDT,ETHBTC");
        assertEquals("BTCUSDT,ETHBTC", db.getPairs(G.EXID_BNC).symbols);
        // G.EXID_OKEX was never stored, so it gets null even though two other exchanges have rows.
        assertNull(db.getPairs(G.EXID_OKEX));
    }

    @Test
    public void aCoinAddedBeforeTheCoinPreferencesExistJoinsTheDefaults() {
        UtilWT.addCCCoin2ListPref(ctx, new CCCoin2("ltc", "Litecoin"));
        List<CCCoin2> coins = UtilWT.getCCCoin2ListPref(ctx);
        assertEquals(4, coins.size());
        // The coin is appended as the fourth entry, after the three defaults that are created
        // first.
        assertEquals("ltc", coins.get(3).symbol);
    }
}
