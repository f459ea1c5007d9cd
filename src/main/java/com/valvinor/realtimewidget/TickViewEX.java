/*
 * Shows the tickers for one exchange id in a sortable list, seeded from a database read in
 * onCreate and replaced by a network fetch each time the fragment resumes. mTickCoins is the state
 * shared by the adapter and both AsyncTasks, whose onPostExecute methods rewrite it on the UI
 * thread before calling notifyDataSetChanged. Every rebuild or update is sorted with mComp, which
 * updateCompFunc picks from MainActivity.mSort. Tapping a row refreshes that one pair and opens a
 * chart popup. Tapping its title opens a TickPop, or a subscription dialog for non-PRO users whose
 * RTWDBTick count exceeds 10.
 */
package com.valvinor.realtimewidget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.Fragment;

import com.valvinor.exchanges.EXUtil;
import com.valvinor.exchanges.Ticker;
import com.valvinor.global.G;
import com.valvinor.global.U;
import com.valvinor.util.IabHelper;
import com.valvinor.util.IabResult;
import com.valvinor.util.Purchase;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TickViewEX extends Fragment implements Updatable {
    Context mCT;
    /**
     * Exchange id passed to both UtilTick loads and printed in the lifecycle log lines.
     */
    int mExTick = 0;
    /**
     * Set only by updateCompFunc; if MainActivity.mSort is outside 0 to 5 the previous comparator
     * is kept, so it stays null when no case has matched yet.
     */
    Comparator<Ticker> mComp;
    /**
     * Created with the fragment rather than in onCreateView, so a recreated view is bound to the
     * same adapter and list.
     */
    TickAdapter mTickAdapter = new TickAdapter();
    /**
     * The synchronized wrapper makes each single call atomic, but the loops over it in the adapter
     * and in HttpAsyncTaskGetTicker hold no lock.
     */
    List<Ticker> mTickCoins = Collections.synchronizedList(new ArrayList<Ticker>());

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        // Kept for DB access, the background fetches and inflating rows; onAttach runs before
        // onCreate, so it is set by the time onCreate reads it.
        mCT = c;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The comparator is chosen first so that later sorts use the current sort option.
        updateCompFunc();


        ArrayList<Ticker> tmp = null;
        // A failing DB read is only logged; tmp stays null and the list keeps whatever it held.
        try {
            tmp = UtilTick.getTickersFromDB(mCT, mExTick);
        }catch (Exception e){
            e.printStackTrace();
        }
        if ( tmp != null ){
            // Removing the list from itself empties it, so the DB rows replace the old contents
            // instead of being appended.
            mTickCoins.removeAll(mTickCoins);
            mTickCoins.addAll(tmp);
        }

        U.print("onCreate mExTick:" + mExTick);

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        U.print("onCreate onDestroy mExTick:" + mExTick);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tickfrag, container, false);
        ListView listView1 = rootView.findViewById(R.id.listview1);

        listView1.setFastScrollEnabled(true);
        listView1.setAdapter(mTickAdapter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new full fetch starts on every resume; the thread pool executor lets it run alongside
        // the single-ticker tasks instead of queueing behind them.
        new HttpAsyncTaskTickers().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void updateSortOption() {
        // Re-reads MainActivity.mSort, then re-sorts the existing rows in place without
        // refetching.
        updateCompFunc();
        Collections.sort(mTickCoins, mComp);
        mTickAdapter.notifyDataSetChanged();
    }

    @Override
    public void updateTick() {
        U.print("updateTick");
    }

    // Picks the comparator for the current sort option: name desc/asc, price asc/desc, change asc/desc.
    private void updateCompFunc() {
        switch (MainActivity.mSort) {
            case 0:
                mComp = new Comparator<Ticker>() {
                    @Override
                    public int compare(Ticker p1, Ticker p2) {
                        // Negation reverses the order; for example "btc" against "ada" compares
                        // positive, becomes negative, so "btc" is listed first.
                        return p1.dispName.compareToIgnoreCase(p2.dispName) * -1;
                    }
                };
                break;
            case 1:
                mComp = new Comparator<Ticker>() {
                    @Override
                    public int compare(Ticker p1, Ticker p2) {
                        return p1.dispName.compareToIgnoreCase(p2.dispName);
                    }
                };
                break;
            case 2:
                mComp = new Comparator<Ticker>() {
                    @Override
                    public int compare(Ticker p1, Ticker p2) {
                        // Double.compare orders NaN and -0.0 consistently, which plain subtraction
                        // of prices would not.
                        return Double.compare(p1.price, p2.price);
                    }
                };
                break;
            case 3:
                mComp = new Comparator<Ticker>() {
                    @Override
                    public int compare(Ticker p1, Ticker p2) {
                        return Double.compare(p2.price, p1.price);
                    }
                };
                break;
            case 4:
                mComp = new Comparator<Ticker>() {
                    @Override
                    public int compare(Ticker p1, Ticker p2) {
                        return Double.compare(p1.change, p2.change);
                    }
                };
                break;
            case 5:
                mComp = new Comparator<Ticker>() {
                    @Override
                    public int compare(Ticker p1, Ticker p2) {
                        return Double.compare(p2.change, p1.change);
                    }
                };
                break;
        }
    }

    /**
     * Loads the full ticker list for mExTick off the UI thread and swaps it into mTickCoins on the
     * UI thread.
     */
    private class HttpAsyncTaskTickers extends AsyncTask<Void, Void, Void> {
        ArrayList<Ticker> mTmp;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... urls) {
            try {
                mTmp = UtilTick.getTickers(mCT, mExTick);
            } catch (Exception e) {
                // On failure the result is an empty list rather than null, so onPostExecute clears
                // the rows, including any loaded from the DB.
                mTmp = new ArrayList<>();
                U.print("getTickers:", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            mTickCoins.removeAll(mTickCoins);
            mTickCoins.addAll(mTmp);
            // Sorted before notifying, so the adapter never draws the fetched order.
            Collections.sort(mTickCoins, mComp);
            mTickAdapter.notifyDataSetChanged();

        }
    }

    /**
     * Refreshes the price and change of one exchange and pair without rebuilding the list.
     */
    private class HttpAsyncTaskGetTicker extends AsyncTask<Void, Void, Void> {
        int mEX;
        String mPair;
        Ticker mTick;

        HttpAsyncTaskGetTicker(int ex, String pair) {
            mEX = ex;
            mPair = pair;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... urls) {
            try {
                mTick = UtilTick.getTicker(mCT, mEX, mPair);
            } catch (Exception e) {
                // Null marks failure, and onPostExecute then returns without touching the list.
                mTick = null;
                U.print(e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (mTick == null) return;
            // Every entry matching both ex and pair is updated, duplicates included; only price
            // and change are copied from the fetched ticker.
            for (int i = 0; i < mTickCoins.size(); i++) {
                if (mTickCoins.get(i).ex == mEX && mTickCoins.get(i).pair.equals(mPair)) {
                    mTickCoins.get(i).price = mTick.price;
                    mTickCoins.get(i).change = mTick.change;
                }
            }
            // A new price or change can move the row under price or change sorting, so the list is
            // sorted again.
            Collections.sort(mTickCoins, mComp);
            mTickAdapter.notifyDataSetChanged();
        }
    }

    class TickAdapter extends BaseAdapter {

        /**
         * Always prints a sign and two decimals: 1.5 becomes "+1.50" and -0.256 becomes "-0.26".
         */
        DecimalFormat mFmt = new DecimalFormat("+##0.00;-##0.00");
        DecimalFormat mFmt2 = new DecimalFormat("#.##");

        @Override
        public int getCount() {
            return mTickCoins.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            // Rows read mTickCoins by position directly, so no item object is handed to the
            // ListView.
            return null;
        }

        /**
         * Holds the row's child views and is stored as the view tag, so recycled rows skip
         * findViewById.
         */
        class Viewholder {
            View title;
            TextView tv1;
            TextView tv2;
            TextView tv3;
        }

        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            View view;
            Viewholder vh;
            if (v == null) {
                vh = new Viewholder();
                LayoutInflater inflater = (LayoutInflater) mCT.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.tickcoinstick, null);

                vh.title = view.findViewById(R.id.cointitle);
                vh.tv1 = view.findViewById(R.id.textView);
                vh.tv2 = view.findViewById(R.id.textView2);
                vh.tv3 = view.findViewById(R.id.textView3);

                view.setTag(vh);
            } else {
                view = v;
                vh = (Viewholder) v.getTag();
            }

            // A price of exactly 0.0 shows "0.0" with an empty change field, and the change text
            // color is left as the recycled view had it.
            if (mTickCoins.get(position).price == 0.0) {
                vh.tv2.setText("0.0");
                vh.tv3.setText("");
            } else {

                // Prices from G.EXID_BTH go through G.CommFormat; all other exchanges use
                // G.dftickprc.
                if (mTickCoins.get(position).ex == G.EXID_BTH) {
                    vh.tv2.setText(G.CommFormat(mTickCoins.get(position).price));
                } else {
                    vh.tv2.setText(G.dftickprc.format(mTickCoins.get(position).price));
                }
                vh.tv3.setText(mFmt.format(mTickCoins.get(position).change));
                // Zero change overrides the "+0.00" that mFmt produced with an unsigned "0.00" in
                // the primary dark color.
                if (mTickCoins.get(position).change == 0.0) {
                    vh.tv3.setText("0.00");
                    vh.tv3.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                } else if (mTickCoins.get(position).change > 0.0) {
                    vh.tv3.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                } else {
                    vh.tv3.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                }
            }
            String dispname = EXUtil.getDispName(mTickCoins.get(position).ex, mTickCoins.get(position).pair);

            // Visibility is set on every bind, so a recycled row always shows the change field.
            vh.tv3.setVisibility( View.VISIBLE );
            vh.tv1.setText(dispname);
            // Listeners are replaced on every bind and capture the current position, so a recycled
            // view acts on the row it now shows.
            vh.title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A non-PRO user with 11 or more entries in RTWDBTick gets the purchase
                    // dialog; at 10 or fewer the TickPop opens.
                    if ( !G.PROSub && RTWDBTick.getInstance( mCT ).getCount() > 10 )
                    {
                        AlertDialog.Builder adBuilder = new AlertDialog.Builder(new ContextThemeWrapper(mCT, R.style.AppTheme));
                        adBuilder.setTitle("(^_^;)")
                                .setMessage( R.string.trial_noti_favchtcnt)
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                })
                                .setPositiveButton(R.string.buy, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();

                                        try {

                                            // Uses the shared MainActivity.mHelper; on success ads
                                            // are hidden and PRO state is refreshed, and a
                                            // purchase already in progress is only logged.
                                            MainActivity.mHelper.launchSubscriptionPurchaseFlow(getActivity(), UtilAds.SKU1, UtilAds.SKU1CODE
                                                    , new IabHelper.OnIabPurchaseFinishedListener() {
                                                        @Override
                                                        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

                                                            if (result.isSuccess()) {
                                                                U.print("OnIabPurchaseFinishedListener SUCCESS");
                                                                UtilAds.hideAd(getActivity());
                                                                UtilAds.refreshPro(mCT);
                                                            } else {
                                                                U.print("IabAsyncInProgressException FAILED");
                                                                U.print(result.toString());

                                                            }

                                                        }
                                                    });
                                        } catch (IabHelper.IabAsyncInProgressException e) {
                                            U.print("IabAsyncInProgressException", e);
                                        }

                                    }
                                })
                                .show();
                    } else {
                        TickPop popup = new TickPop(mCT);
                        popup.setNoti(new TickPop.OnUpdateListener() {
                            @Override
                            public void OnUpdate(int oldPage, int newPage) {
                                // Page changes made in the popup are forwarded to MainActivity
                                // with both the old and new page.
                                MainActivity.updateFavPage(oldPage, newPage);
                            }
                        });
                        popup.showPopup(mTickCoins.get(position).ex, mTickCoins.get(position).pair, 0);

                    }
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The refresh and the chart popup start together; the chart does not wait for
                    // the fetched ticker.
                    new HttpAsyncTaskGetTicker(mTickCoins.get(position).ex, mTickCoins.get(position).pair).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    ChartPop popup = new ChartPop(mCT);
                    // The last argument is -1.0 when the row's change is negative and 0.0
                    // otherwise, read before the refresh lands.
                    popup.showPopup(mTickCoins.get(position).ex, mTickCoins.get(position).pair,
                            G.CHART_1H, 48, mTickCoins.get(position).change < 0 ? -1.0 : 0.0 );
                }
            });
            return view;
        }
    }


}
