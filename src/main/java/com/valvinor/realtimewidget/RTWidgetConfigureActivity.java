/*
 * Leads the user through three chained list dialogs: exchange, then pair, then interval. The
 * choices are held in mEx and mPair until save writes them to RTWDB and draws the widget once.
 * show builds each dialog and finishes the activity if that dialog is cancelled, while each step's
 * pick handler opens the next step. When the chosen pair entry asks for all pairs,
 * HttpAsyncTaskAll fetches the tickers on a worker thread and offers them instead. If nothing
 * comes back, it falls back to the pair list.
 */
package com.valvinor.realtimewidget;

import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valvinor.exchanges.EXUtil;
import com.valvinor.exchanges.Ticker;
import com.valvinor.global.G;
import com.valvinor.global.U;

import java.util.ArrayList;

/**
 * Configures one widget: the exchange, then the pair, then the interval, each picked from a list.
 * Started by the launcher with APPWIDGET_CONFIGURE for a new widget (addWidget), or by a tap on
 * the widget's title with the action "CLKCFG_"+id for an existing one (reconfigWidget). Backing
 * out of any list stores nothing and leaves RESULT_CANCELED.
 */
public class RTWidgetConfigureActivity extends AppCompatActivity {
    /**
     * Stays INVALID_APPWIDGET_ID when a new-widget intent carries no id, which makes onCreate
     * finish at once.
     */
    int mWid = AppWidgetManager.INVALID_APPWIDGET_ID;
    boolean mNew;
    int mEx;
    String mPair;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is set before anything else so that every early finish reports a cancel. For a
        // configure started by the launcher, a cancel makes the host drop the new widget.
        setResult(RESULT_CANCELED);
        String action = getIntent().getAction();
        // A null action, or one without the G.CLICK_CFG prefix, counts as a new widget. Otherwise
        // the prefix is removed and the rest is parsed as the widget id, so CLKCFG_42 gives 42.
        mNew = action == null || !action.startsWith(G.CLICK_CFG);
        if (mNew) mWid = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWid);
        else mWid = Integer.parseInt(action.replace(G.CLICK_CFG, ""));
        if (mWid == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
        showExchanges();
    }

    void show(String title, ArrayAdapter<?> adapter, DialogInterface.OnClickListener pick) {
        AlertDialog dlg = new AlertDialog.Builder(this).setTitle(title).setAdapter(adapter, pick).create();
        // Only a cancel, such as a back press or an outside tap, finishes the activity. A pick
        // dismisses the dialog without firing this listener, so the next step's dialog stays up.
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        dlg.show();
    }

    void showExchanges() {
        final int[] ids = G.SupportedExIdList;
        ArrayList<String> names = new ArrayList<>();
        for (int ex : ids) names.add(G.getEXName(ex));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.cfgactexlist, R.id.textView, names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ((ImageView) v.findViewById(R.id.imageView1)).setImageResource(G.getEXIcon(ids[position]));
                return v;
            }
        };
        show("Exchange", adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mEx = ids[which];
                showPairs();
            }
        });
    }

    void showPairs() {
        final String[] pairs = G.getPairs(mEx);
        ArrayList<String> names = new ArrayList<>();
        for (String p : pairs) names.add(EXUtil.getDispName(mEx, p));
        show(G.getEXName(mEx), new ArrayAdapter<>(this, R.layout.opttxt, R.id.textView, names), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A marker entry in G.getPairs starts a fetch of the full list instead of choosing
                // a pair.
                if (pairs[which].contains("__SHOWALL__")) {
                    new HttpAsyncTaskAll().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    mPair = pairs[which];
                    showIntervals();
                }
            }
        });
    }

    /** Fetches the exchange's full ticker list off the main thread, then offers it. */
    class HttpAsyncTaskAll extends AsyncTask<Void, Void, ArrayList<Ticker>> {
        @Override
        protected ArrayList<Ticker> doInBackground(Void... params) {
            try {
                return UtilTick.getTickers(RTWidgetConfigureActivity.this, mEx);
            } catch (Exception e) {
                U.print(e.toString(), e);
                // Returning null sends a failed fetch down the same path as an empty list in
                // onPostExecute.
                return null;
            }
        }

        @Override
        protected void onPostExecute(final ArrayList<Ticker> all) {
            if (all == null || all.isEmpty()) {
                // This goes back to the pair list, so a failed fetch doesn't leave the user
                // without a dialog.
                showPairs();
                return;
            }
            ArrayList<String> names = new ArrayList<>();
            for (Ticker t : all) names.add(t.dispName);
            show(G.ShowAll, new ArrayAdapter<>(RTWidgetConfigureActivity.this, R.layout.opttxt, R.id.textView, names), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // This stores the ticker's pair, not the display name shown in the list.
                    mPair = all.get(which).pair;
                    showIntervals();
                }
            });
        }
    }

    void showIntervals() {
        ArrayList<String> names = new ArrayList<>();
        for (int s : G.INTERVALint) names.add(U.getDurStr(s));
        show(EXUtil.getDispName(mEx, mPair), new ArrayAdapter<>(this, R.layout.opttxt, R.id.textView, names), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The index matches G.INTERVALint because the names were built from it in order.
                save(G.INTERVALint[which]);
            }
        });
    }

    void save(int interval) {
        RTWDB db = RTWDB.getInstance(this);
        WidgetConfig old = db.getByKey(mWid);
        // A reconfigure whose stored row is missing is saved as a new widget with count 0, and the
        // favourite exchange is set too. An existing row keeps its count.
        if (mNew || old == null) {
            db.addWidget(new WidgetConfig(mWid, mEx, mPair, interval, 0, true, true));
            db.setFavEx(mEx);
        } else {
            db.reconfigWidget(mWid, mEx, mPair, interval, old.getCount(), true, true);
        }
        // A widget with a configure activity gets no first onUpdate, so it is drawn here.
        new WidgetUpdate(getApplicationContext(), db.getByKey(mWid)).update(0);
        // The widget id is returned with RESULT_OK, as the widget host expects when confirming a
        // configured widget.
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWid));
        finish();
    }
}
