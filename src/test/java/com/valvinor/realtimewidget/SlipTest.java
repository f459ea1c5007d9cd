/*
 * Three regression checks under Robolectric, using PagesTest's helpers. A comparison page whose
 * ticker task finishes before its rate task must still show converted prices. A G.EXID_UPT ticker
 * must carry that id and its display name. Exchange pages restarted with their fetches held back
 * must show the lists their last fetch stored. AsyncTasks wait in queued, so the tests choose
 * their order, or never run them.
 */
package com.valvinor.realtimewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.widget.ListView;

import com.valvinor.exchanges.Ticker;
import com.valvinor.global.G;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** The plain slips of issue 10, each through the job that it broke. */
@RunWith(RobolectricTestRunner.class)
public class SlipTest {
    Context ctx = RuntimeEnvironment.getApplication();
    List<Runnable> queued = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.install(ctx);
    }

    @Test
    public void aComparisonPriceThatCameBeforeTheRatesIsConvertedWhenTheyArrive() throws Exception {
        int parent = RTWDBCy2.getInstance(ctx).addParent("btc", G.EXID_WTCH, "kraken~btcusd");
        RTWDBCy2.getInstance(ctx).addChild(parent, "btc", G.EXID_WTCH, "bitstamp~btceur");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        // l -> true returns as soon as the view exists, since the page's fetches wait in queued.
        ListView lv = PagesTest.page(main, -1, l -> true);
        // The page queues its rate task first, then its ticker task: the tickers finish first here.
        for (int i = queued.size() - 1; i >= 0; i--) queued.get(i).run();
        Host.idle(100, () -> false);
        // Shown again and waited on until both market rows are listed.
        lv = PagesTest.page(main, -1, l -> l.getAdapter().getCount() == 2);
        for (int i = 0; i < 2; i++)
            assertNotEquals(0, PagesTest.number(PagesTest.text(PagesTest.markets(lv, 0).getChildAt(i), R.id.cyprcconv0)), 1);
    }

    @Test
    public void anUpbitTickerCarriesUpbitsId() throws Exception {
        Ticker t = UtilTick.getTicker(ctx, G.EXID_UPT, "KRW-BTC");
        assertEquals(G.EXID_UPT, t.ex);
        assertEquals("BTC/KRW", t.dispName);
    }

    @Test
    public void exchangePagesOpenOnTheListThatTheirLastFetchStored() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first start fetches for real and stores six rows for G.EXID_BTX and eleven for
        // G.EXID_PL.
        PagesTest.page(main, AppTest.exPage(G.EXID_BTX), l -> l.getAdapter().getCount() == 6);
        PagesTest.page(main, AppTest.exPage(G.EXID_PL), l -> l.getAdapter().getCount() == 11);
        // A new start whose fetches never run shows what the pages stored.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Every fetch of this second start waits in queued and never runs, so these counts can
        // only come from the stored lists.
        PagesTest.page(again, AppTest.exPage(G.EXID_BTX), l -> l.getAdapter().getCount() == 6);
        PagesTest.page(again, AppTest.exPage(G.EXID_PL), l -> l.getAdapter().getCount() == 11);
    }
}
