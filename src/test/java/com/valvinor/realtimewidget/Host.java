package com.valvinor.realtimewidget;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valvinor.global.G;

import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** The host's part under Robolectric: the package as a device installs it, the main looper run, taps. */
public class Host {
    /** Hosts that can't be reached, as with no network: their connections go to a closed port. */
    static final Set<String> offline = new HashSet<>();

    static {
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return offline.contains(uri.getHost()) ? List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9))) : direct.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    /**
     * A fresh device for each run: the app's singletons forget the last run's context, and the
     * package is installed with a signing certificate (a device always has one; this one matches no
     * hash that UtilAds.proExist knows).
     */
    public static void install(Context ctx) throws Exception {
        for (Class<?> c : new Class<?>[]{RTWDB.class, RTWDBTick.class, RTWDBCy.class, RTWDBCy2.class, FileDB.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("ourInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        G.PROSub = false;
        offline.clear();
        MainActivity.sScreenReceiver = null;
        MainActivity.mSort = 0;
        java.util.Arrays.fill(MainActivity.CY_RATE, 0);
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).signatures =
                new Signature[]{new Signature("0a0b0c0d")};
    }

    /** Runs the main looper until done holds or ms pass: AsyncTask work runs on real threads. */
    public static boolean idle(long ms, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** The newest dialog on screen. */
    public static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the row at position of the newest list dialog, as a user would. */
    public static void pick(int position) throws InterruptedException {
        ListView lv = dialog().getListView();
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
        idle(50, () -> false);
    }

    /** Every text that the view shows, in order, one per line. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0)
            sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
