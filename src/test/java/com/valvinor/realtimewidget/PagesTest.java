/*
 * Drives MainActivity's market-data pages, ChartPop and the CyPop2 add-coin dialog, and compares
 * what the views show with a MarketServer model read from the same market.data file as the running
 * server. page moves the pager and polls the main looper until the fragment's list passes a
 * predicate; markets, text and number build a row and parse what it shows. Tests seed RTWDBCy2,
 * RTWDB or FileDB, and some mark rate hosts offline, before calling start. Some tests swap the
 * AsyncTask executor for queued to decide when fetches run.
 */
package com.valvinor.realtimewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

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

import market.MarketServer;

/** The market-data pages (comparison, top 100, market cap), the coin picker and the AWS chart path. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Expected prices come from this model, which reads the data the app fetches from the server.
     */
    MarketServer model;
    /**
     * Filled only after a test calls overrideExecutor; its tasks run only when the test runs them.
     */
    List<Runnable> queued = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.install(ctx);
        model = new MarketServer(System.getProperty("market.data"));
    }

    /**
     * Tests seed the stores before calling this, so the activity starts with those rows.
     */
    MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Shows the page at index (from the end when negative) and returns its list once done holds. */
    static ListView page(MainActivity main, int index, java.util.function.Predicate<ListView> done) throws Exception {
        // A negative index counts from the end: with 10 pages, -1 gives 9 and -3 gives 7.
        int i = index < 0 ? MainActivity.sPages.length + index : index;
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(i);
        Fragment f = MainActivity.sPages[i];
        // Polls for up to 20 s, since fetches run on real threads; fails unless the view exists
        // and done accepts its listview1.
        assertTrue(Host.idle(20000, () -> f.getView() != null && done.test(f.getView().findViewById(R.id.listview1))));
        return f.getView().findViewById(R.id.listview1);
    }

    static double number(String s) {
        // Drops grouping commas and outer spaces: "1,234.50 " parses to 1234.5.
        return Double.parseDouble(s.replace(",", "").trim());
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The comparison page's market rows of the coin at pos: parent first, then its children. */
    static LinearLayout markets(ListView lv, int pos) {
        // Builds a fresh row from the adapter, so it works for rows that were never laid out.
        return lv.getAdapter().getView(pos, null, lv).findViewById(R.id.container);
    }

    @Test
    public void theComparisonPageConvertsCryptowatchPricesIntoTheFavouriteCurrency() throws Exception {
        RTWDBCy2 db = RTWDBCy2.getInstance(ctx);
        int parent = db.addParent("btc", G.EXID_WTCH, "kraken~btcusd");
        db.addChild(parent, "btc", G.EXID_WTCH, "bitstamp~btceur");
        // A parent and a child quoted in different currencies, with KRW as the favourite, so both
        // rows need converting.
        db.setFavCy("KRW");
        MainActivity main = start();
        // Waits for two rows and for the child's converted text to be neither empty nor a zero
        // like "0" or "0.00"; the regex's empty alternative matches an empty text.
        ListView lv = page(main, -1, l -> l.getAdapter().getCount() == 2
                && !text(markets(l, 0).getChildAt(1), R.id.cyprcconv0).matches("|0|0\\.0+"));
        LinearLayout rows = markets(lv, 0);
        double krw = 1320;
        // Expected: the model's USD price times 1320, and the child's EUR price divided by 0.92
        // then times 1320, each within 200000.
        assertEquals(model.price("kraken", "XBTUSD") * krw, number(text(rows.getChildAt(0), R.id.cyprcconv0)), 200000);
        assertEquals(model.price("bitstamp", "btceur") / 0.92 * krw, number(text(rows.getChildAt(1), R.id.cyprcconv0)), 200000);
        assertEquals("EUR", text(rows.getChildAt(1), R.id.cytgt0));
    }

    @Test
    public void theComparisonPageKeepsItsStoredRatesWhenNoRateServiceAnswers() throws Exception {
        RTWDBCy2 db = RTWDBCy2.getInstance(ctx);
        db.addParent("btc", G.EXID_WTCH, "kraken~btcusd");
        db.setFavCy("KRW");
        RateDate old = new RateDate();
        // A stored rate two days old (2 × 86400 s); with the three rate hosts sent to a closed
        // port, the page must use the third stored value, 1300.
        old.time = System.currentTimeMillis() / 1000 - 2 * 86400;
        System.arraycopy(new double[]{1, 0.9, 1300, 150, 90, 15000, 0.8}, 0, old.aF1, 0, 7);
        FileDB.getInstance(ctx).saveRate(old);
        for (String fx : new String[]{"data.fixer.io", "openexchangerates.org", "apilayer.net"}) Host.offline.add(fx);
        ListView lv = page(start(), -1, l -> l.getAdapter().getCount() == 2
                && !text(markets(l, 0).getChildAt(0), R.id.cyprcconv0).matches("|0|0\\.0+"));
        assertEquals(model.price("kraken", "XBTUSD") * 1300, number(text(markets(lv, 0).getChildAt(0), R.id.cyprcconv0)), 200000);
    }

    @Test
    public void theTop100PageListsTheModelsCoinsInTheAskedCurrency() throws Exception {
        RTWDB.getInstance(ctx).setGCKCur("EUR");
        // -3 is the top 100 page; the wait needs at least 11 rows.
        ListView lv = page(start(), -3, l -> l.getAdapter().getCount() >= 11);
        View first = lv.getAdapter().getView(0, null, lv);
        assertEquals("1) BTC", text(first, R.id.textViewEX));
        assertEquals("Bitcoin", text(first, R.id.textView));
        // The price is the model's BTC value over its EUR value, within 100.
        assertEquals(model.usd("BTC") / model.usd("EUR"), number(text(first, R.id.textView4)), 100);
    }

    @Test
    public void twoOverlappingTop100FetchesShowEachCoinOnce() throws Exception {
        // Waits for 14 rows under the default currency before switching to EUR.
        ListView lv = page(start(), -3, l -> l.getAdapter().getCount() == 14);
        RTWDB.getInstance(ctx).setGCKCur("EUR");
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        Updatable top = (Updatable) MainActivity.sPages[MainActivity.sPages.length - 3];
        top.updateTick();
        top.updateTick();
        // The background parts of both fetches run before the looper delivers either result, so
        // the list must stay at 14, not 28.
        for (Runnable r : queued) r.run();
        Host.idle(100, () -> false);
        assertEquals(14, lv.getAdapter().getCount());
    }

    @Test
    public void theMarketCapPageShowsTheTotalCap() throws Exception {
        MainActivity main = start();
        page(main, -2, l -> l.getAdapter().getCount() > 0);
        View root = MainActivity.sPages[MainActivity.sPages.length - 2].getView();
        // The total field fills apart from the list, so it gets its own wait.
        assertTrue(Host.idle(20000, () -> text(root, R.id.textView3).length() > 0));
        double total = 0;
        // Expected total: each model coin's USD price times its supply, summed over these 14
        // coins, allowed 1% off.
        for (String s : new String[]{"BTC", "ETH", "XRP", "BCH", "LTC", "EOS", "XMR", "DASH", "ETC", "IOTA", "QTUM", "USDT", "TUSD", "ETHW"})
            total += model.usd(s) * model.supply(s);
        assertEquals(total, number(text(root, R.id.textView3)), total * 0.01);
    }

    @Test
    public void aBitstampHourChartComesThroughTheAwsPath() throws Exception {
        MainActivity main = start();
        // An hourly chart, 3600 s per point, of 48 points.
        new ChartPop(main).showPopup(G.EXID_BST, "btcusd", 3600, 48, 0);
        AlertDialog chart = Host.dialog();
        // The change text ends in "%)" once the chart holds data, so the wait keys on it.
        assertTrue(Host.idle(20000, () -> text(chart.getWindow().getDecorView(), R.id.textViewC).contains("%)")));
        assertEquals(model.price("bitstamp", "btcusd"), number(text(chart.getWindow().getDecorView(), R.id.textView11)), 400);
        // The oldest time label is the oldest of the 48 points drawn.
        long oldest = UtilChart.getChart(ctx, G.EXID_BST, "btcusd", 3600).get(47).mTime;
        // The time is rounded down to the hour, for example 9000 - 9000 % 3600 = 7200, and then
        // formatted as day and hour in the default time zone.
        String label = new java.text.SimpleDateFormat("dd'd'HH'h'").format(1000L * (oldest - oldest % 3600));
        assertEquals(label, text(chart.getWindow().getDecorView(), R.id.tvX1));
    }

    @Test
    public void storedCoinsComeBackWithTheirMarketsNested() {
        RTWDBCy2 db = RTWDBCy2.getInstance(ctx);
        int btc = db.addParent("btc", G.EXID_WTCH, "kraken~btcusd");
        int eth = db.addParent("eth", G.EXID_UPT, "KRW-ETH");
        db.addChild(btc, "btc", G.EXID_WTCH, "bitstamp~btceur");
        db.addChild(btc, "btc", G.EXID_UPT, "KRW-BTC");
        // Children come back nested under their parent, so there are two configs, not four.
        ArrayList<CyConfig2> all = db.getAllCyConfig2();
        assertEquals(2, all.size());
        // No parent order is assumed; the btc config is found by its mDBID.
        CyConfig2 first = all.get(0).mDBID == btc ? all.get(0) : all.get(1);
        CyConfig2 second = first == all.get(0) ? all.get(1) : all.get(0);
        assertEquals("kraken~btcusd", first.mPair);
        assertEquals(2, first.mChildLst.size());
        // Children keep the order in which they were added.
        assertEquals("bitstamp~btceur", first.mChildLst.get(0).mPair);
        assertEquals(G.EXID_UPT, first.mChildLst.get(1).mExID);
        assertEquals(eth, second.mDBID);
        assertEquals(0, second.mChildLst.size());
        db.deleteChild(first.mChildLst.get(0).mDBID);
        // getCount counts parents and children alike: four rows, less the deleted child, leaves
        // three.
        assertEquals(4 - 1, db.getCount());
    }

    @Test
    public void aNewCoinInCyPop2NeedsItsOwnMarketAndItsMarketListCanBeOpenedFirst() throws Exception {
        MainActivity main = start();
        new CyPop2(main).showPopup(null);
        AlertDialog add = Host.dialog();
        add.findViewById(R.id.textView2).performClick();
        ListView none = Host.dialog().findViewById(R.id.listview1);
        // With no coin chosen, the market list is empty.
        assertEquals(0, none.getAdapter().getCount());
        Host.dialog().dismiss();
        // Pass 0 picks the first row's textView1 coin and then a market; pass 1 picks that row's
        // textView2 coin and closes the market list without a choice.
        for (int coin = 0; coin < 2; coin++) {
            add.findViewById(R.id.textView1).performClick();
            ListView coins = Host.dialog().findViewById(R.id.listview1);
            coins.getAdapter().getView(0, null, coins).findViewById(coin == 0 ? R.id.textView1 : R.id.textView2).performClick();
            Host.idle(100, () -> false);
            add.findViewById(R.id.textView2).performClick();
            ListView ml = Host.dialog().findViewById(R.id.listview1);
            assertTrue(Host.idle(20000, () -> ml.getAdapter().getCount() > 0));
            if (coin == 0) ml.getAdapter().getView(0, null, ml).performClick();
            else Host.dialog().dismiss();
        }
        assertEquals("ETH", text(add.getWindow().getDecorView(), R.id.textView1));
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(50, () -> false);
        // ETH is shown but has no market of its own, so OK must store nothing.
        assertEquals(0, RTWDBCy2.getInstance(ctx).getCount());
    }

    @Test
    public void pickingACoinAndAMarketInCyPop2StoresTheRow() throws Exception {
        MainActivity main = start();
        new CyPop2(main).showPopup(null);
        AlertDialog add = Host.dialog();
        add.findViewById(R.id.textView1).performClick();
        AlertDialog coins = Host.dialog();
        ListView lv = coins.findViewById(R.id.listview1);
        assertEquals("BTC", text(lv.getAdapter().getView(0, null, lv), R.id.textView1));
        // Tapping the row's textView1 chooses BTC, which heads the list.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.textView1).performClick();
        Host.idle(100, () -> false);
        assertEquals("BTC", text(add.getWindow().getDecorView(), R.id.textView1));
        add.findViewById(R.id.textView2).performClick();
        AlertDialog markets = Host.dialog();
        ListView ml = markets.findViewById(R.id.listview1);
        assertTrue(Host.idle(20000, () -> ml.getAdapter().getCount() > 0));
        int i = 0;
        while (!Host.texts(ml.getAdapter().getView(i, null, ml)).equals("EUR\nbitstamp\n")) i++;
        ml.getAdapter().getView(i, null, ml).performClick();
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(50, () -> false);
        ArrayList<CyConfig2> all = RTWDBCy2.getInstance(ctx).getAllCyConfig2();
        assertEquals(1, all.size());
        assertEquals("btc", all.get(0).mSymbol);
        assertEquals(G.EXID_WTCH, all.get(0).mExID);
        // The stored row keeps the lower-case symbol and the venue~pair string of the picked
        // market.
        assertEquals("bitstamp~btceur", all.get(0).mPair);
    }
}
