/*
 * Drives the widget through Robolectric's app widget shadow. Each test creates a widget id and
 * then either runs RTWidgetConfigureActivity or sends MyReceiver a refresh action. It then polls
 * the views the manager holds for that id until the price field shows a number or the connection
 * error text. Stored settings are read back from RTWDB. Shown prices are compared with a
 * MarketServer built from the file that the market.data system property names, within a tolerance.
 */
package com.valvinor.realtimewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.valvinor.global.G;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import market.MarketServer;

/** The widget's jobs: placing and configuring it, and what its update draws from the market. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    Context ctx = RuntimeEnvironment.getApplication();
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
    MarketServer model;

    @Before
    public void setUp() throws Exception {
        Host.install(ctx);
        model = new MarketServer(System.getProperty("market.data"));
    }

    double modelPrice(String ex, String sym) {
        return model.price(ex, sym);
    }

    /** Opens the configure activity and taps exchange, pair and interval (positions in their lists). */
    ActivityController<RTWidgetConfigureActivity> configure(Intent intent, int ex, int pair, int interval) throws Exception {
        ActivityController<RTWidgetConfigureActivity> c = Robolectric.buildActivity(RTWidgetConfigureActivity.class, intent).setup();
        Host.pick(ex);
        Host.pick(pair);
        Host.pick(interval);
        return c;
    }

    String text(int wid, int id) {
        View v = widgets.getViewFor(wid);
        // Gives an empty string while the manager holds no view for the id yet, so the polls in
        // awaitDrawn keep waiting instead of failing on null.
        return v == null ? "" : ((TextView) v.findViewById(id)).getText().toString();
    }

    void awaitDrawn(int wid) throws Exception {
        // Either a plain number or the error text ends the wait, so the caller's later assertions
        // decide which outcome was wanted; false after 20 s of idling.
        assertTrue(Host.idle(20000, () -> text(wid, R.id.textView6).matches("[0-9,.]+|Conn\\. Err\\.")));
    }

    double shownPrice(int wid) {
        // Commas are dropped before parsing, so a shown "43,210.5" reads as 43210.5.
        return Double.parseDouble(text(wid, R.id.textView6).replace(",", ""));
    }

    Intent placing(int wid) {
        return new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
    }

    static int pos(int ex) {
        // Maps an exchange id to its position in the supported list, the position that the
        // configure taps use; -1 when the id is not in the list.
        for (int i = 0; i < G.SupportedExIdList.length; i++) if (G.SupportedExIdList[i] == ex) return i;
        return -1;
    }

    @Test
    public void configuringANewWidgetStoresItAndDrawsThePairsPrice() throws Exception {
        int wid = widgets.createWidget(RTWidget.class, R.layout.new_app_widget);
        // Taps exchange Binance, pair position 0 and interval position 4; the assertions below
        // show that these store BTCUSDT and 3600 seconds.
        ActivityController<RTWidgetConfigureActivity> c = configure(placing(wid), pos(G.EXID_BNC), 0, 4);
        WidgetConfig row = RTWDB.getInstance(ctx).getByKey(wid);
        assertEquals("BTCUSDT", row.getPair());
        assertEquals(3600, row.getInterval());
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        assertEquals(wid, shadowOf(c.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        awaitDrawn(wid);
        // The shown price may differ from the model's price at this moment by up to 400.
        assertEquals(modelPrice("binance", "BTCUSDT"), shownPrice(wid), 400);
        assertTrue(text(wid, R.id.appwidget_text2), text(wid, R.id.appwidget_text2).endsWith("% "));
        assertTrue(text(wid, R.id.appwidget_text), text(wid, R.id.appwidget_text).startsWith("BTC/USDT"));
    }

    @Test
    public void reconfiguringChangesThePairDrawn() throws Exception {
        int wid = widgets.createWidget(RTWidget.class, R.layout.new_app_widget);
        configure(placing(wid), pos(G.EXID_BNC), 0, 4);
        awaitDrawn(wid);
        // Reconfigures the same id through an intent whose action is G.CLICK_CFG followed by the
        // id, this time picking pair position 1, which the next line expects to be ETHUSDT.
        configure(new Intent(G.CLICK_CFG + wid), pos(G.EXID_BNC), 1, 4);
        assertEquals("ETHUSDT", RTWDB.getInstance(ctx).getByKey(wid).getPair());
        // Polls for both the ETH/USDT title and a plain number, so a BTC/USDT drawing or the error
        // text keeps the wait going.
        assertTrue(Host.idle(20000, () -> text(wid, R.id.appwidget_text).startsWith("ETH/USDT") && text(wid, R.id.textView6).matches("[0-9,.]+")));
        assertEquals(modelPrice("binance", "ETHUSDT"), shownPrice(wid), 25);
    }

    @Test
    public void cancellingStoresNothing() throws Exception {
        int wid = widgets.createWidget(RTWidget.class, R.layout.new_app_widget);
        ActivityController<RTWidgetConfigureActivity> c = Robolectric.buildActivity(RTWidgetConfigureActivity.class, placing(wid)).setup();
        Host.pick(pos(G.EXID_BNC));
        // Cancels the dialog instead of making the pair pick; the short idle lets the activity
        // handle the cancel before the checks.
        Host.dialog().cancel();
        Host.idle(50, () -> false);
        assertTrue(c.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
        assertNull(RTWDB.getInstance(ctx).getByKey(wid));
    }

    @Test
    public void anUnpaidUserWithMoreThanFourWidgetsSeesTooManyWidgets() throws Exception {
        // Stores four widgets under ids 100 to 103, so the configured one is the fifth; its price
        // is still drawn, but the second line reads "Too many widgets".
        for (int i = 0; i < 4; i++)
            RTWDB.getInstance(ctx).addWidget(new WidgetConfig(100 + i, G.EXID_BNC, "ETHBTC", 3600, 0, true, true));
        int wid = widgets.createWidget(RTWidget.class, R.layout.new_app_widget);
        configure(placing(wid), pos(G.EXID_BNC), 0, 4);
        awaitDrawn(wid);
        assertEquals(modelPrice("binance", "BTCUSDT"), shownPrice(wid), 400);
        assertEquals("\nToo many widgets", text(wid, R.id.appwidget_text2));
    }

    @Test
    public void anUnknownPairEndsInTheConnectionErrorView() throws Exception {
        int wid = widgets.createWidget(RTWidget.class, R.layout.new_app_widget);
        // The row is written straight to the store, skipping the configure activity; the refresh
        // action carries the id after G.CLICK_REFRESH.
        RTWDB.getInstance(ctx).addWidget(new WidgetConfig(wid, G.EXID_BNC, "NOPEUSDT", 3600, 0, true, true));
        new MyReceiver().onReceive(ctx, new Intent(ctx, MyReceiver.class).setAction(G.CLICK_REFRESH + wid));
        awaitDrawn(wid);
        assertEquals("Conn. Err.", text(wid, R.id.textView6));
    }
}
