/*
 * Checks two jobs that run through the billing and messaging stubs of this project. A pro refresh
 * sent to MyReceiver must clear G.PROSub, because the stub billing inventory holds no purchase. A
 * messaging intent started on MyFirebaseMessagingService must log its sender, its data and its
 * notification body. Host.install runs with the application context before each test.
 */
package com.valvinor.realtimewidget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.valvinor.global.G;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The jobs that run through the billing and messaging stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class StandInTest {
    Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.install(ctx);
    }

    @Test
    public void proRefreshLeavesTheAppUnpaid() {
        // Set to true first, so the assertion after the refresh proves the receiver cleared the
        // flag and did not just leave it unset.
        G.PROSub = true;
        new MyReceiver().onReceive(ctx, new Intent(ctx, MyReceiver.class).setAction(G.PRO_REFRESH));
        assertFalse(G.PROSub);
        assertFalse(UtilAds.proExist(ctx));
    }

    @Test
    public void deliveredMessageIsLogged() {
        Intent msg = new Intent(FirebaseMessagingService.ACTION)
                .putExtra("from", "/topics/news").putExtra("coin", "btc").putExtra("notification.body", "BTC up");
        Robolectric.buildService(MyFirebaseMessagingService.class, msg).create().startCommand(0, 1);
        String logs = "";
        // Joins every message logged under the tag, one per line, so a failed assertion prints all
        // of them.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RTWDBGPRO")) logs += item.msg + "\n";
        assertTrue(logs, logs.contains("From: /topics/news"));
        // Only coin reaches the data map, because the stub RemoteMessage leaves out from and every
        // notification. extra, so the map prints as {coin=btc}.
        assertTrue(logs, logs.contains("Message data payload: {coin=btc}"));
        assertTrue(logs, logs.contains("Message Notification Body: BTC up"));
    }
}
