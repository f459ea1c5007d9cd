/*
 * Each -Dwidgets entry is resolved into three taps in RTWidgetConfigureActivity's dialogs, in a
 * fixed order: exchange, then pair, then interval. Each tap is found by list position. One update
 * broadcast covers every widget. Pictures are taken once each widget's textView6 shows a number or
 * one of two error texts, or after 30 s.
 */
package com.valvinor.realtimewidget;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.valvinor.exchanges.EXUtil;
import com.valvinor.global.G;
import com.valvinor.global.U;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Places widgets (README), the launcher's part: for each "NICK PAIR INTERVAL" in -Dwidgets
 * (comma-separated, e.g. "BNC BTCUSDT 1h,UPT KRW-ETH 4h") it allocates a widget for RTWidget and
 * configures it through RTWidgetConfigureActivity, tapping the lists as a user would; then it sends
 * the provider one APPWIDGET_UPDATE for all of them, writes a picture of each widget under
 * target/widgets/ and prints its texts. Run by `mvn test -Dtest=PlaceWidgets`, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaceWidgets {
    static int exchange(String nick) {
        // Compares the nick case-insensitively with each supported id's G.getEXNick; an unknown
        // nick stops the run with the message below.
        for (int ex : G.SupportedExIdList) if (G.getEXNick(ex, "").equalsIgnoreCase(nick)) return ex;
        throw new IllegalArgumentException("no exchange " + nick + "; one of the nicks of G.SupportedExIdList");
    }

    @Test
    public void place() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Host.install(ctx);
        AppWidgetManager awm = AppWidgetManager.getInstance(ctx);
        ShadowAppWidgetManager widgets = shadowOf(awm);
        List<Integer> ids = new ArrayList<>();
        // Without -Dwidgets the spec is a single widget; each entry splits on runs of whitespace
        // into f[0] nick, f[1] pair and f[2] interval.
        for (String w : System.getProperty("widgets", "BNC BTCUSDT 1h").split(",")) {
            String[] f = w.trim().split("\\s+");
            int ex = exchange(f[0]);
            int wid = widgets.createWidget(RTWidget.class, R.layout.new_app_widget);
            Robolectric.buildActivity(RTWidgetConfigureActivity.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid)).setup();
            // The row index is the id's position in G.SupportedExIdList.
            Host.pick(Arrays.stream(G.SupportedExIdList).boxed().toList().indexOf(ex));
            List<String> pairs = Arrays.asList(G.getPairs(ex));
            // A pair in the fixed list is tapped directly; any other goes through the __SHOWALL__
            // row and a fetched list, where it is matched by EXUtil.getDispName.
            if (pairs.contains(f[1])) {
                Host.pick(pairs.indexOf(f[1]));
            } else {
                androidx.appcompat.app.AlertDialog pairList = Host.dialog();
                Host.pick(pairs.indexOf("__SHOWALL__"));
                // Waits until a new dialog replaces the fixed pair list.
                Host.idle(20000, () -> Host.dialog() != pairList);
                int i = 0;
                while (!Host.dialog().getListView().getAdapter().getItem(i).equals(EXUtil.getDispName(ex, f[1]))) i++;
                Host.pick(i);
            }
            int iv = 0;
            while (!U.getDurStr(G.INTERVALint[iv]).equals(f[2])) iv++;
            Host.pick(iv);
            ids.add(wid);
        }
        int[] all = ids.stream().mapToInt(Integer::intValue).toArray();
        ctx.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(ctx, RTWidget.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, all));
        Host.idle(30000, () -> ids.stream().allMatch(id -> ((TextView) widgets.getViewFor(id).findViewById(R.id.textView6))
                .getText().toString().matches("[0-9,.]+|Conn\\. Err\\.|Not Supported\\.")));
        // Sizes are in pixels, 250 × 110 dp: at density 2.0 that is 500 × 220. The views are
        // measured and laid out here because nothing else gives them a layout pass.
        float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, ctx.getResources().getDisplayMetrics());
        for (int id : ids) {
            View v = widgets.getViewFor(id);
            v.measure(View.MeasureSpec.makeMeasureSpec((int) (250 * dp), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec((int) (110 * dp), View.MeasureSpec.EXACTLY));
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
            File png = new File("target/widgets/widget-" + id + ".png");
            StartApp.picture(v, png);
            System.out.println("=== widget " + id + " (" + png + ")");
            System.out.print(Host.texts(v));
        }
    }
}
