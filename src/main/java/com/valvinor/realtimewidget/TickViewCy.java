/*
 * Shows the user's currency groups, each a parent ticker with child tickers, and converts every
 * price into the favorite base currency. onAttach takes the context and the RTWDBCy singleton,
 * onCreate loads the groups, and onResume or updateTick call updatePrice. updatePrice starts a
 * rate task when needed and one tick task per group on the thread pool. The tasks write mTmpPrc
 * and mTmpPrcConv into the shared CyConfig objects and the rate table MainActivity.CY_RATE, then
 * notify CyAdapter, which rebuilds each row from those fields. Rates are read from FileDB and
 * refetched from one of three web services once they are more than a day old.
 */
package com.valvinor.realtimewidget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.valvinor.exchanges.EXUtil;
import com.valvinor.exchanges.Ticker;
import com.valvinor.global.G;
import com.valvinor.global.U;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class TickViewCy extends Fragment implements Updatable {
    Context mCT;
    LayoutInflater mInflater;
    /**
     * Free-tier cap: both add buttons show a notice instead of the picker when G.PROSub is false
     * and the DB already holds 12 or more entries.
     */
    int CY_FREE_MAX_COUNT = 12;
    CyAdapter mCyAdapter;
    /**
     * Parent configs, each carrying its children in mChildLst. initDB swaps in the list returned
     * by the DB, so the synchronized wrapper built in the constructor only lasts until onCreate.
     */
    List<CyConfig> mCyLst;
    /**
     * Base currency that CY_RATE was last computed for. Null until the first updatePrice, which is
     * how that call knows it must always start a rate task.
     */
    String mBaseCy = null;
    DecimalFormat mFmt2 = new DecimalFormat("#.##");
    RTWDBCy mDBCy;


    public TickViewCy() {
        // Starts empty so the adapter reports a single row, the add row, if it is queried before
        // the DB list is loaded.
        mCyLst = Collections.synchronizedList(new ArrayList<CyConfig>());
        mCyAdapter = new CyAdapter();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCT = context;
        // onCreate needs mCT for the inflater and mDBCy for initDB, so both must be set here
        // first.
        mDBCy = RTWDBCy.getInstance(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        U.print("Crash check TickviewCy:");
        mInflater = (LayoutInflater) mCT.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initDB();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tickfrag, container, false);
        ((ListView) view.findViewById(R.id.listview1)).setAdapter(mCyAdapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the screen refetches tickers; rates are refetched only if the favorite
        // base changed meanwhile.
        updatePrice();
    }

    @Override
    public void updateTick() {
        updatePrice();
    }

    /**
     * Sorting has no effect on this view.
     */
    @Override
    public void updateSortOption() {
    }

    void initDB() {
        // The adapter reads mCyLst on every call, so the new list shows up at the next
        // notifyDataSetChanged.
        mCyLst = mDBCy.getAllCyConfig();
    }

    /**
     * Rates and tickers are fetched in parallel tasks with no ordering between them. A tick task
     * that finishes before the rates leaves mTmpPrcConv at 0, and the rate task's onPostExecute
     * fills it in later.
     */
    void updatePrice() {
        if (mBaseCy == null) {
            mBaseCy = mDBCy.getFavCy();
            new HttpAsyncTaskCyGetExRate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            String tcy = mDBCy.getFavCy();


            // The rate task runs only when the favorite currency actually changed, so plain
            // refreshes reuse the current CY_RATE.
            if (!mBaseCy.equals(tcy)) {

                mBaseCy = tcy;

                for (int i = 0; i < MainActivity.CY_BASE.length; i++) {
                    // Zeroing CY_RATE, before the rate task starts, marks the rates as not loaded.
                    // Tick tasks then leave mTmpPrcConv at 0 until the new rate task fills it in.
                    MainActivity.CY_RATE[i] = 0;
                }
                new HttpAsyncTaskCyGetExRate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }

        }
        // One task per parent row; the index is resolved to a CyConfig at construction, so later
        // changes to mCyLst do not redirect a running task.
        for (int i = 0; i < mCyLst.size(); i++) {
            new HttpAsyncTaskAllTick(i).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Picks a format by magnitude: 12345 uses df10000, 250 uses df100, and 3.5 falls through to
     * df0.
     */
    private String priceFormat(double price) {
        String ret;
        if (price >= 10000) {
            ret = G.df10000.format(price);
        } else if (price >= 100) {
            ret = G.df100.format(price);
        } else {
            ret = G.df0.format(price);
        }

        return ret;
    }

    /**
     * Builds one ticker line. A null pcy marks the parent's own line; otherwise pcy is the parent
     * whose converted price the change is measured against.
     */
    private View getTickerView(CyConfig pcy, CyConfig cy) {
        View ret = mInflater.inflate(R.layout.tickcysub, null);

        TextView base = (TextView) ret.findViewById(R.id.cytgt0);
        String baseStr = G.getToString(cy.mExID, cy.mPair);
        base.setText(baseStr);

        TextView ex = (TextView) ret.findViewById(R.id.cyex0);
        ex.setText(G.getEXFullName(cy.mExID, cy.mPair));

        ImageView flag = (ImageView) ret.findViewById(R.id.imageView1);
        for (int i = 0; i < MainActivity.CY_BASE.length; i++) {
            // The flag is found by comparing the quote side of the pair with CY_BASE ignoring
            // case; if nothing matches, the layout's default image stays.
            if (MainActivity.CY_BASE[i].equalsIgnoreCase(baseStr)) {
                flag.setImageResource(MainActivity.CY_FLAG[i]);
                break;
            }
        }

        // A price of 0 means the ticker has not loaded, so the price and change fields keep their
        // layout defaults.
        if (cy.mTmpPrc > 0) {
            TextView prc = (TextView) ret.findViewById(R.id.cyprc0);
            prc.setText(G.CommFormat(cy.mTmpPrc));

            TextView prc2 = (TextView) ret.findViewById(R.id.cyprcconv0);
            prc2.setText(G.CommFormat(cy.mTmpPrcConv));

            TextView chg = (TextView) ret.findViewById(R.id.cychg0);
            if (pcy == null) {
                chg.setText("0%");
            } else if ((cy.mTmpPrcConv * pcy.mTmpPrcConv) != 0) {
                double chgpr = (cy.mTmpPrcConv - pcy.mTmpPrcConv) * 100 / cy.mTmpPrcConv;
                chg.setText(mFmt2.format(chgpr) + "%");

                if (chgpr >= 0) {
                    chg.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                } else {
                    chg.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                }
            }
        }

        // The parent line gets an opaque background and child lines a translucent one, which
        // visually groups the children under their parent.
        if (pcy == null) {
            ret.setBackgroundColor(0xffeeeeee);
        } else {
            ret.setBackgroundColor(0x40eeeeee);
        }

        return ret;
    }

    class CyAdapter extends BaseAdapter {
        DecimalFormat mFmt2 = new DecimalFormat("#.##");

        @Override
        public int getCount() {
            // One extra position for the trailing add row.
            return mCyLst.size() + 1;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            View ret = null;
            // The position just past the last group is the add row; every other position is a
            // group card.
            if (position == mCyLst.size()) {
                ret = mInflater.inflate(R.layout.tickcoinscyadd, null);
                ret.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View arg0) {
                        if (G.PROSub == false && RTWDBCy.getInstance(mCT).getCount() >= CY_FREE_MAX_COUNT) {
                            new AlertDialog.Builder(new ContextThemeWrapper(mCT, R.style.AppTheme))
                                    .setTitle("(^_^;)")
                                    .setMessage(R.string.trial_noti_favchtcnt)
                                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    })
                                    .show();
                        } else {
                            CyPop tpop = new CyPop(mCT);
                            tpop.setNoti(new CyPop.OnUpdateListener() {

                                @Override
                                public void OnUpdate(int ret) {
                                    // A new group may have been added, so the list is reloaded,
                                    // redrawn, and prices are fetched for the new set.
                                    initDB();
                                    notifyDataSetChanged();
                                    updatePrice();
                                }
                            });
                            // A null argument tells the popup that no parent is selected, so the
                            // add row creates a new group.
                            tpop.showPopup(null);
                        }

                    }
                });
            } else {
                // Captured for the listeners below; they delete by this object's mDBID, not by
                // position, so a later shift in positions does not affect them.
                CyConfig pcy = mCyLst.get(position);
                ret = mInflater.inflate(R.layout.tickcymain, null);

                ((TextView) ret.findViewById(R.id.textViewBase)).setText(G.getFromString(mCyLst.get(position).mExID, mCyLst.get(position).mPair));
                ImageView iv = (ImageView) ret.findViewById(R.id.imageView1);
                UtilCC.setImageFromID(mCT,iv,mCyLst.get(position).mCoinID);
                iv.setColorFilter(0xffeeeeee, PorterDuff.Mode.MULTIPLY);

                LinearLayout inform = ret.findViewById(R.id.container);
                // The parent's own ticker is added first, with no parent to compare against, so
                // its change shows 0%.
                inform.addView(getTickerView(null, pcy));

                ret.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View arg0) {
                        new AlertDialog.Builder(new ContextThemeWrapper(mCT, R.style.AppTheme))
                                .setIcon(R.mipmap.delete)
                                .setTitle(R.string.cy_del_base)
                                .setMessage(EXUtil.getDispName(pcy.mExID, pcy.mPair))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // The DB row is deleted, and the same entry is removed
                                        // from memory by mDBID, so the list is redrawn without a
                                        // reload from the DB.
                                        RTWDBCy.getInstance(mCT).deleteParent(pcy.mDBID);
                                        for (int i = 0; i < mCyLst.size(); i++) {
                                            if (mCyLst.get(i).mDBID == pcy.mDBID) {
                                                mCyLst.remove(i);
                                                break;
                                            }
                                        }
                                        notifyDataSetChanged();
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.cancel();
                                    }
                                })
                                .show();
                        return true;
                    }
                });

                // Each child gets its own line and its own long-press delete, added below the
                // parent line in list order.
                for (CyConfig cy : mCyLst.get(position).mChildLst) {
                    View sub = getTickerView(pcy, cy);
                    sub.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            new AlertDialog.Builder(new ContextThemeWrapper(mCT, R.style.AppTheme))
                                    .setIcon(R.mipmap.delete)
                                    .setTitle(R.string.cy_del)
                                    .setMessage(EXUtil.getDispName(cy.mExID, cy.mPair))
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            U.print("RTWDBCy.getInstance(mCT).deleteChild(chcy.mDBID):" + cy.mDBID);
                                            // After the DB delete, the child is removed in memory
                                            // by first finding its parent through mParentID, then
                                            // the child by mDBID inside that parent's list.
                                            RTWDBCy.getInstance(mCT).deleteChild(cy.mDBID);
                                            for (int i = 0; i < mCyLst.size(); i++) {
                                                if (mCyLst.get(i).mDBID == cy.mParentID) {
                                                    for (int j = 0; j < mCyLst.get(i).mChildLst.size(); j++) {
                                                        if (mCyLst.get(i).mChildLst.get(j).mDBID == cy.mDBID) {
                                                            mCyLst.get(i).mChildLst.remove(j);
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                }
                                            }

                                            notifyDataSetChanged();
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.cancel();
                                        }
                                    })
                                    .show();
                            return true;
                        }
                    });
                    inform.addView(sub);
                }


                // Footer of each card; passing this card's config to the popup adds a child under
                // this parent.
                View foot = mInflater.inflate(R.layout.tickcoinsfavadd, null);
                foot.setBackgroundColor(0x40eeeeee);
                foot.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View arg0) {
                        if (G.PROSub == false && RTWDBCy.getInstance(mCT).getCount() >= CY_FREE_MAX_COUNT) {
                            new AlertDialog.Builder(new ContextThemeWrapper(mCT, R.style.AppTheme))
                                    .setTitle("(^_^;)")
                                    .setMessage(R.string.trial_noti_favchtcnt)
                                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    })
                                    .show();
                        } else {
                            CyPop tpop = new CyPop(mCT);
                            tpop.setNoti(new CyPop.OnUpdateListener() {

                                @Override
                                public void OnUpdate(int ret) {
                                    // The list is not redrawn here directly; the tick tasks
                                    // started by updatePrice notify the adapter as their results
                                    // arrive.
                                    initDB();
                                    updatePrice();
                                }
                            });
                            tpop.showPopup(mCyLst.get(position));
                        }

                    }
                });
                inform.addView(foot);
            }

            return ret;
        }
    }

    /**
     * One task per parent index. It fetches the parent's ticker, then each child's ticker in
     * order. The parent is taken at construction, so a row deleted meanwhile can't shift it.
     */
    private class HttpAsyncTaskAllTick extends AsyncTask<Void, Void, Void> {
        /**
         * The parent config whose fields this task overwrites; the adapter reads the same objects
         * when it redraws.
         */
        CyConfig mCy;

        HttpAsyncTaskAllTick(int idx) {
            mCy = mCyLst.get(idx);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            U.print("onProgressUpdate notifyDataSetChanged");
            // Runs on the UI thread after each child's fetch, so rows fill in one by one instead
            // of all at once at the end.
            mCyAdapter.notifyDataSetChanged();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Ticker tk;
            try {
                // Any exception here ends the loop, so children after a failing fetch keep their
                // previous values, while the ones already fetched keep their new ones.
                tk = UtilTick.getTicker(mCT, mCy.mExID, mCy.mPair);
                mCy.mTmpPrc = tk.price;
                mCy.mTmpPrcConv = 0;
                // CY_RATE[0] of 0 means rates are not loaded yet; conversion is skipped, and the
                // rate task fills it in later. Example: a price of 2,600,000 whose quote currency
                // has rate 1300 becomes 2000 in the base currency.
                if (MainActivity.CY_RATE[0] != 0) {
                    String from = G.getToString(mCy.mExID, mCy.mPair);
                    for (int i = 0; i < MainActivity.CY_BASE.length; i++) {
                        if (MainActivity.CY_BASE[i].equals(from)) {
                            mCy.mTmpPrcConv = tk.price / MainActivity.CY_RATE[i];
                            break;
                        }
                    }
                }

                for (int i = 0; i < mCy.mChildLst.size(); i++) {
                    tk = UtilTick.getTicker(mCT, mCy.mChildLst.get(i).mExID, mCy.mChildLst.get(i).mPair);
                    mCy.mChildLst.get(i).mTmpPrc = tk.price;
                    mCy.mChildLst.get(i).mTmpPrcConv = 0;

                    if (MainActivity.CY_RATE[0] != 0) {
                        String from = G.getToString(mCy.mChildLst.get(i).mExID, mCy.mChildLst.get(i).mPair);
                        for (int j = 0; j < MainActivity.CY_BASE.length; j++) {
                            if (MainActivity.CY_BASE[j].equals(from)) {
                                mCy.mChildLst.get(i).mTmpPrcConv = tk.price / MainActivity.CY_RATE[j];
                                break;
                            }
                        }
                    }

                    U.print("UtilTick.getTicker:" + mCy.mChildLst.get(i).mPair + " p:" + tk.price);
                    // Progress is published only after a child, so a group with no children is
                    // redrawn only in onPostExecute.
                    publishProgress();
                }

            } catch (Exception e) {
                U.print(e.toString(), e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Final redraw after the whole group is done, and the only one when the group has no
            // children.
            mCyAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Reads the full reply, rejects it unless its success field is true, and rescales every rate
     * by the BASE[0] rate so aF1[0] becomes 1. Example: BASE[0] at 1.1 and another currency at
     * 1.21 store 1.1. On an error or a rejected reply, the RateDate is returned before its time is
     * set.
     */
    private RateDate getFX() {
        RateDate rates = new RateDate();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(UtilTick.getHTTPis("http://data.fixer.io/api/latest?access_key=YOUR_FIXER_ACCESS_KEY")));
            String inputLine;
            StringBuffer response = new StringBuffer(4096);
            try {
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine).append("\n");
                }
            } finally {
                in.close();
            }

            JSONObject json = new JSONObject(response.toString());

            if (!json.getString("success").equalsIgnoreCase("true")) {
                return rates;
            }

            JSONObject rateJson = json.getJSONObject("rates");

            double pv = rateJson.getDouble(RateDate.BASE[0]);

            rates.aF1[0] = 1;

            for (int i = 1; i < RateDate.BASE.length; i++) {
                rates.aF1[i] = rateJson.getDouble(RateDate.BASE[i]) / pv;
            }

            // DB에 저장하자
            rates.time = json.getLong("timestamp");

            FileDB.getInstance(mCT).saveRate(rates);


        } catch (Exception e) {
            U.print("HttpAsyncTaskCyGetExRate", e);
        }

        return rates;
    }

    /**
     * Takes the rates as they come, with no success check and no rescaling; aF1[0] is fixed at 1,
     * so the values are read as units per BASE[0].
     */
    private RateDate getOc() {
        RateDate rates = new RateDate();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(UtilTick.getHTTPis("https://openexchangerates.org/api/latest.json?app_id=YOUR_OPENEXCHANGERATES_APP_ID")));
            String inputLine;
            StringBuffer response = new StringBuffer(4096);
            try {
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine).append("\n");
                }
            } finally {
                in.close();
            }

            JSONObject json = new JSONObject(response.toString());

            JSONObject rateJson = json.getJSONObject("rates");

            rates.aF1[0] = 1;

            for (int i = 1; i < RateDate.BASE.length; i++) {
                rates.aF1[i] = rateJson.getDouble(RateDate.BASE[i]);
            }

            // DB에 저장하자
            rates.time = json.getLong("timestamp");

            FileDB.getInstance(mCT).saveRate(rates);


        } catch (Exception e) {
            U.print("HttpAsyncTaskCyGetExRate getOc:", e);
        }

        return rates;
    }

    /**
     * Same flow as the other fetchers, but the values come from a quotes object and are stored
     * unscaled, with aF1[0] fixed at 1.
     */
    private RateDate getAL() {
        RateDate rates = new RateDate();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(UtilTick.getHTTPis("http://apilayer.net/api/live?access_key=YOUR_APILAYER_ACCESS_KEY")));
            String inputLine;
            StringBuffer response = new StringBuffer(4096);
            try {
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine).append("\n");
                }
            } finally {
                in.close();
            }

            JSONObject json = new JSONObject(response.toString());

            if (!json.getString("success").equalsIgnoreCase("true")) {
                return rates;
            }

            JSONObject quoteJson = json.getJSONObject("quotes");

            rates.aF1[0] = 1;

            for (int i = 1; i < RateDate.BASE.length; i++) {
                // Quote keys are "USD" followed by the currency code, e.g. "USD" + RateDate.BASE[i].
                rates.aF1[i] = quoteJson.getDouble("USD" + RateDate.BASE[i]);
            }


            // DB에 저장하자
            rates.time = json.getLong("timestamp");

            FileDB.getInstance(mCT).saveRate(rates);


        } catch (Exception e) {
            U.print("HttpAsyncTaskCyGetExRate getAL:", e);
        }

        return rates;
    }

    /**
     * Loads stored rates, refreshes them when stale, and turns them into CY_RATE relative to
     * mBaseCy. It then converts any prices that were fetched before rates existed.
     */
    private class HttpAsyncTaskCyGetExRate extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            RateDate rates = FileDB.getInstance(mCT).getRate();
            long now = System.currentTimeMillis() / 1000;
            // Stored rates older than 86400 seconds are refetched; fresher ones are used as
            // stored.
            if ((now - rates.time) > 86400) {// 하루
                // The current second modulo 3 picks which service is tried first; the other two
                // follow as fallbacks. Example: now = 1000000001 gives rem 2, so the order is
                // getAL, getFX, getOc.
                long rem = now % 3;

                U.print("HttpAsyncTaskCyGetExRate REFRESH:" + rem);
                if (rem == 0) {
                    rates = getFX();
                    if (rates.time == 0) {
                        rates = getOc();
                    }
                    if (rates.time == 0) {
                        rates = getAL();
                    }
                } else if (rem == 1) {
                    rates = getOc();
                    if (rates.time == 0) {
                        rates = getAL();
                    }
                    if (rates.time == 0) {
                        rates = getFX();
                    }
                } else {
                    rates = getAL();
                    if (rates.time == 0) {
                        rates = getFX();
                    }
                    if (rates.time == 0) {
                        rates = getOc();
                    }
                }
                // When all three fail, the stored rates are kept.
                if (rates.time == 0) {
                    rates = FileDB.getInstance(mCT).getRate();
                }
            }

            // pv is the stored rate of the base currency. The loop has no break, so the last match
            // in BASE wins.
            double pv = 0;

            for (int i = 0; i < RateDate.BASE.length; i++) {
                if (mBaseCy.equals(RateDate.BASE[i])) {
                    pv = rates.aF1[i];
                }
            }

            // The same index is used for CY_BASE and aF1, so the code relies on CY_BASE and
            // RateDate.BASE having the same order.
            for (int i = 0; i < MainActivity.CY_BASE.length; i++) {
                if (mBaseCy.equals(MainActivity.CY_BASE[i])) {
                    MainActivity.CY_RATE[i] = 1;
                } else {
                    // Gives units of currency i per one unit of the base. Example: base aF1 = 1300
                    // and another currency's aF1 = 0.9 give 0.9 / 1300, so a price of 100 in that
                    // currency converts to about 144,444 base units.
                    MainActivity.CY_RATE[i] = rates.aF1[i] / pv;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Converts only prices that are loaded but still unconverted, i.e. the tickers that
            // finished before this task set CY_RATE.
            for (int i = 0; i < mCyLst.size(); i++) {
                CyConfig tcy = mCyLst.get(i);

                if (tcy.mTmpPrc > 0 && tcy.mTmpPrcConv == 0) {
                    String from = G.getToString(tcy.mExID, tcy.mPair);
                    for (int j = 0; j < MainActivity.CY_BASE.length; j++) {
                        if (MainActivity.CY_BASE[j].equals(from)) {
                            tcy.mTmpPrcConv = tcy.mTmpPrc / MainActivity.CY_RATE[j];
                            break;
                        }
                    }
                }

                for (int j = 0; j < tcy.mChildLst.size(); j++) {
                    CyConfig ccy = tcy.mChildLst.get(j);

                    if (ccy.mTmpPrc > 0 && ccy.mTmpPrcConv == 0) {
                        String from = G.getToString(ccy.mExID, ccy.mPair);
                        for (int k = 0; k < MainActivity.CY_BASE.length; k++) {
                            if (MainActivity.CY_BASE[k].equals(from)) {
                                ccy.mTmpPrcConv = ccy.mTmpPrc / MainActivity.CY_RATE[k];
                                break;
                            }
                        }
                    }
                }
            }
            mCyAdapter.notifyDataSetChanged();
        }
    }
}
