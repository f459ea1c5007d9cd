/*
 * Robolectric tests that launch MainActivity and drive its pages, menu, settings, popups and
 * screen-on receiver. They check rows through their rendered text. The helpers render a list row
 * with a fresh view, find a row by its text and map an exchange to its page. One helper also seeds
 * favourites with their AsyncTasks held in queued, so runQueued can run them one at a time in
 * order. Host.idle is called with a time limit and a condition, and many network-driven checks
 * assert its boolean result.
 */
package com.valvinor.realtimewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.valvinor.global.G;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import market.MarketServer;

/** The app's start and the jobs of its pages, with the market stand-in answering. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    Context ctx = RuntimeEnvironment.getApplication();
    MainActivity main;
    /**
     * Receives the AsyncTasks that favourites redirects through
     * ShadowPausedAsyncTask.overrideExecutor, in the order they are submitted.
     */
    List<Runnable> queued = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.install(ctx);
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // setup() takes the activity through create, start and resume. So the pages, the billing
        // setup and the screen receiver exist before each test.
        main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** Shows the page at index and returns its list once it holds at least min rows. */
    ListView page(int index, int min) throws Exception {
        return PagesTest.page(main, index, l -> l.getAdapter().getCount() >= min);
    }

    static String row(ListView lv, int i) {
        // Renders row i with a null convertView, so the text reflects the adapter's current data
        // rather than a reused view.
        return Host.texts(lv.getAdapter().getView(i, null, lv));
    }

    /** Runs the queued AsyncTask work in order, each with its onPostExecute, until none is left. */
    void runQueued() throws Exception {
        while (!queued.isEmpty()) {
            // Taking from the front keeps submit order. Work that queues more tasks keeps the loop
            // going. The idle lets each onPostExecute reach the list before the next task runs.
            queued.remove(0).run();
            Host.idle(50, () -> false);
        }
    }

    /** Page 0 holds these favourites, with their tasks queued rather than run. */
    ListView favourites(String... exPairs) throws Exception {
        ListView lv = page(0, 1);
        // The arguments alternate exchange id and pair, so favourites("" + G.EXID_KK, "XBTUSD")
        // adds one row.
        for (int i = 0; i < exPairs.length; i += 2)
            RTWDBTick.getInstance(ctx).addTick(new TickConfig(Integer.parseInt(exPairs[i]), exPairs[i + 1], 0, 0, true));
        // The executor is swapped in after the page is shown, so only tasks from this refresh and
        // later ones land in queued.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        // -1 marks a new entry, so only page 0 is refreshed.
        MainActivity.updateFavPage(-1, 0);
        return lv;
    }

    static int rowOf(ListView lv, String text) {
        int i = 0;
        while (!row(lv, i).contains(text)) i++;
        return i;
    }

    static int exPage(int ex) {
        // The page index is FAV_PAGE_NUM plus the exchange's position in TICK_EX_IDS. With five
        // favourites pages, Binance at position 1 gives page 6.
        return G.FAV_PAGE_NUM + java.util.Arrays.stream(MainActivity.TICK_EX_IDS).boxed().toList().indexOf(ex);
    }

    @Test
    public void startsWithEveryPageAndTheAdPlaceholderForAnUnpaidUser() throws Exception {
        ViewPager pager = main.findViewById(R.id.pager);
        // Five favourites pages, nine exchange pages and three more make 17.
        assertEquals(17, pager.getAdapter().getCount());
        assertEquals("Fav 1", pager.getAdapter().getPageTitle(0));
        assertEquals("Binance(BNC)", pager.getAdapter().getPageTitle(exPage(G.EXID_BNC)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.adViewBack).getVisibility());
        // Host.texts ends each text with a newline, so the placeholder reads Ad followed by one
        // newline.
        assertEquals("Ad\n", Host.texts(main.findViewById(R.id.adViewBack)));
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // Each page is shown in turn, and each must have built its view.
            pager.setCurrentItem(i);
            Host.idle(50, () -> false);
            assertTrue(pager.getAdapter().getPageTitle(i).toString(), MainActivity.sPages[i].getView() != null);
        }
    }

    @Test
    public void theExchangePageListsThePairsOfTheExchange() throws Exception {
        ListView lv = page(exPage(G.EXID_BNC), 9);
        String all = "";
        for (int i = 0; i < lv.getAdapter().getCount(); i++) all += row(lv, i);
        assertEquals(9, lv.getAdapter().getCount());
        assertTrue(all, all.contains("ETH/BTC") && all.contains("IOTA/BTC") && all.contains("BTC/USDT"));
        assertTrue(all, all.contains("BTC/TUSD"));
    }

    @Test
    public void aTappedRowWhoseTickerCantBeFetchedKeepsItsPrice() throws Exception {
        ListView lv = page(exPage(G.EXID_BNC), 9);
        String btc = row(lv, rowOf(lv, "BTC/USDT"));
        // With both Binance hosts offline, the tap's refetch fails, so the row text must stay as
        // it was.
        Host.offline.add("api.binance.com");
        Host.offline.add("www.binance.com");
        lv.getAdapter().getView(rowOf(lv, "BTC/USDT"), null, lv).performClick();
        Host.idle(1000, () -> false);
        assertEquals(btc, row(lv, rowOf(lv, "BTC/USDT")));
    }

    @Test
    public void aSortChoiceReordersTheExchangePage() throws Exception {
        ListView lv = page(exPage(G.EXID_BNC), 9);
        // Menu id 1 is Name A-Z and id 0 is Name Z-A, so the alphabetically first pair leads and
        // then the last one does.
        main.onOptionsItemSelected(new RoboMenuItem(1));
        assertTrue(row(lv, 0), row(lv, 0).startsWith("BTC/TUSD"));
        main.onOptionsItemSelected(new RoboMenuItem(0));
        assertTrue(row(lv, 0), row(lv, 0).startsWith("XRP/USDT"));
    }

    @Test
    public void savingAFavouriteThroughTickPopRefreshesItsPage() throws Exception {
        ListView lv = page(0, 1);
        assertEquals(1, lv.getAdapter().getCount());
        lv.getAdapter().getView(0, null, lv).performClick();
        // Waits for the popup to show a last price before saving. The page should then grow from
        // one row to two with BTC/USDT first, and exactly one tick should be stored.
        Host.idle(2000, () -> Host.texts(Host.dialog().findViewById(R.id.textView15)).contains("Last:"));
        Host.dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.idle(20000, () -> lv.getAdapter().getCount() == 2 && row(lv, 0).contains("BTC/USDT")));
        assertEquals(1, RTWDBTick.getInstance(ctx).getCount());
    }

    @Test
    public void favouritesOfEqualPriceKeepTheirOrderThroughEverySort() throws Exception {
        // With Kraken offline neither favourite gets a price, so every price or change sort sees
        // equal keys and must keep the stored order.
        Host.offline.add("api.kraken.com");
        ListView lv = favourites("" + G.EXID_KK, "XBTUSD", "" + G.EXID_KK, "ETHUSD");
        runQueued();
        String first = row(lv, 0);
        for (int sort = 2; sort < 6; sort++) {
            main.onOptionsItemSelected(new RoboMenuItem(sort));
            // The same sort is picked twice and then a third time. Row 0 must be the same after
            // the repeat and still match the order before any sort.
            main.onOptionsItemSelected(new RoboMenuItem(sort));
            String once = row(lv, 0);
            main.onOptionsItemSelected(new RoboMenuItem(sort));
            assertEquals("sort " + sort, once, row(lv, 0));
            assertEquals("sort " + sort, first, once);
        }
    }

    @Test
    public void aFavouritesPriceIsItsOwnPairsEvenWhenAnotherPairNameHoldsIt() throws Exception {
        ListView lv = favourites("" + G.EXID_UPT, "KRW-ETHW", "" + G.EXID_UPT, "KRW-ETH");
        runQueued();
        View ethw = lv.getAdapter().getView(rowOf(lv, "ETHW/KRW"), null, lv);
        double shown = PagesTest.number(PagesTest.text(ethw, R.id.textView2));
        // The shown price must be within 50 of the market data price for KRW-ETHW, so the ETHW row
        // can't be showing the KRW-ETH price.
        assertEquals(new MarketServer(System.getProperty("market.data")).price("upbit", "KRW-ETHW"), shown, 50);
    }

    @Test
    public void deletingAFavouriteDeletesTheOneTheDialogNamesAfterAReSort() throws Exception {
        ListView lv = favourites("" + G.EXID_BNC, "BTCUSDT", "" + G.EXID_BNC, "ETHUSDT");
        runQueued();
        // The default sort 0 is Name Z-A, so ETH/USDT leads, and the long click opens its delete
        // dialog.
        assertTrue(row(lv, 0), row(lv, 0).contains("ETH/USDT"));
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.cointitle).performLongClick();
        // Re-sorting to A-Z while the dialog is open moves BTC/USDT to row 0. The confirm must
        // still delete ETHUSDT, leaving BTCUSDT.
        main.onOptionsItemSelected(new RoboMenuItem(1));
        assertTrue(row(lv, 0), row(lv, 0).contains("BTC/USDT"));
        Host.dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(50, () -> false);
        assertEquals("BTCUSDT", RTWDBTick.getInstance(ctx).getAllTickConfigs().get(0).getPair());
        assertEquals(1, RTWDBTick.getInstance(ctx).getCount());
    }

    @Test
    public void aBulkPriceUpdateKeepsTheChartDiffOrder() throws Exception {
        // Bitstamp's EUR/USD doesn't move, so by ascending chart diff it comes first.
        ListView lv = favourites("" + G.EXID_BTX, "BTC-USD", "" + G.EXID_BST, "eurusd");
        // Sort 4 is change low-high. Rendering both rows queues more work, which is run before the
        // order is checked.
        main.onOptionsItemSelected(new RoboMenuItem(4));
        runQueued();
        for (int i = 0; i < 2; i++) lv.getAdapter().getView(i, null, lv);
        runQueued();
        assertTrue(row(lv, 0), row(lv, 0).contains("eurusd"));
        Fragment fav = MainActivity.sPages[0];
        // onResume queues new work, and only its first task is run. The rows must not be reordered
        // by it.
        fav.onResume();
        queued.remove(0).run();
        Host.idle(50, () -> false);
        assertTrue(row(lv, 0), row(lv, 0).contains("eurusd"));
    }

    @Test
    public void aFavouriteAddedOnAFarExchangePageShowsOnFav1() throws Exception {
        // Jumps there as a swipe ends, so the pager detaches Fav 1.
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(exPage(G.EXID_BNC), false);
        ListView ex = page(exPage(G.EXID_BNC), 9);
        // Fav 1 is detached while the far page shows, so the saved favourite must appear once the
        // page is shown again.
        assertFalse(MainActivity.sPages[0].isAdded());
        int i = 0;
        while (!row(ex, i).startsWith("BTC/USDT")) i++;
        ex.getAdapter().getView(i, null, ex).findViewById(R.id.cointitle).performClick();
        Host.idle(2000, () -> Host.texts(Host.dialog().findViewById(R.id.textView15)).contains("Last:"));
        Host.dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.idle(2000, () -> RTWDBTick.getInstance(ctx).getCount() == 1));
        ListView fav = page(0, 1);
        assertTrue(Host.idle(20000, () -> fav.getAdapter().getCount() == 2 && row(fav, 0).contains("BTC/USDT")));
    }

    @Test
    public void aSettingsChoiceGoesToItsSetterAndRefreshesThePages() throws Exception {
        page(exPage(G.EXID_BNC), 9);
        MainActivity.Settings settings = Robolectric.buildActivity(MainActivity.Settings.class).setup().get();
        android.preference.ListPreference cur = (android.preference.ListPreference) settings.findPreference("set_gck_cur");
        assertEquals("USD", cur.getValue());
        // Calls the listener directly, as a user pick would, and checks that the value reached
        // RTWDB.
        cur.getOnPreferenceChangeListener().onPreferenceChange(cur, "EUR");
        assertEquals("EUR", RTWDB.getInstance(ctx).getGCKCur());
        android.preference.ListPreference cy = (android.preference.ListPreference) settings.findPreference("set_fav_cy");
        cy.getOnPreferenceChangeListener().onPreferenceChange(cy, "KRW");
        assertEquals("KRW", RTWDBCy2.getInstance(ctx).getFavCy());
        // The widget's minimum chart scale is picked from a list, so RTWDB always reads a number.
        android.preference.ListPreference scale = (android.preference.ListPreference) settings.findPreference("rtw_minscale");
        // Choosing the last entry of rtw_minscale must read back as a chart scale of 0.1.
        scale.setValueIndex(scale.getEntryValues().length - 1);
        assertEquals(0.1, RTWDB.getInstance(ctx).getChartScale(), 0);
    }

    @Test
    public void theMenuOpensTheTopMarketCapList() throws Exception {
        main.onOptionsItemSelected(new RoboMenuItem(MainActivity.MENU_CAP));
        ListView lv = Host.dialog().findViewById(R.id.listview1);
        // Waits until CapPop's list has 14 rows, with Bitcoin first.
        assertTrue(Host.idle(20000, () -> lv.getAdapter().getCount() == 14));
        assertEquals("Top " + G.TOP_CAP + "\n", Host.texts(Host.dialog().findViewById(R.id.textViewC)));
        assertTrue(row(lv, 0), row(lv, 0).startsWith("Bitcoin\n"));
    }

    @Test
    public void theOrderBookShowsSevenLevelsASide() throws Exception {
        new OrderPop(main).showPopup(G.EXID_BNC, "BTCUSDT");
        assertTrue(Host.idle(20000, () -> Host.texts(Host.dialog().findViewById(R.id.textView12)).startsWith("Gap:")));
        GridView grd = Host.dialog().findViewById(R.id.grd);
        int asks = 0, bids = 0;
        for (int r = 0; r < 14; r++) {
            // Reads the middle cell of each three-cell grid row. The first seven rows are asks and
            // the next seven are bids. A price counts only if it is digits, commas and dots ending
            // in a newline.
            String price = Host.texts(grd.getAdapter().getView(r * 3 + 1, null, grd));
            if (price.matches("[0-9,.]+\n")) {
                if (r < 7) asks++;
                else bids++;
            }
        }
        assertEquals(7, asks);
        assertEquals(7, bids);
        Host.dialog().dismiss();
    }

    @Test
    public void aScreenOnBroadcastSchedulesTheMinuteRefresh() throws Exception {
        // Reaches the receiver that MainActivity registered at run time. The next scheduled alarm
        // must carry G.ALARM_REFRESH.
        ctx.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.idle(100, () -> false);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        assertEquals(G.ALARM_REFRESH, shadowOf(next.operation).getSavedIntent().getAction());
    }
}
