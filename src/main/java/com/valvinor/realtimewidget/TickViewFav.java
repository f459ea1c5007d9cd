/*
 * Shows one page of favourite tickers as a list with a trailing add row, where each row holds a
 * price, its percent change against a stored base, and a small chart. Rows are built from the
 * stored tick configs whose favourite index equals mFavPage, starting with zero prices. Background
 * tasks then fill them in: a bulk ticker fetch per exchange for PL, BF, BTX and BTH, a single-pair
 * fetch for the others, and a chart fetch started when a row is bound with no cached chart. Each
 * task finishes on the UI thread by re-sorting mTickCoins with mComp and refreshing the adapter,
 * so the order follows whatever data has arrived. mTickCoins and the chart cache mTickChart are
 * shared by these tasks, the adapter and the click handlers.
 */
package com.valvinor.realtimewidget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.Fragment;

import com.valvinor.exchanges.ChartData;
import com.valvinor.exchanges.EXUtil;
import com.valvinor.exchanges.Ticker;
import com.valvinor.global.G;
import com.valvinor.global.U;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * updateSortOption and updateTick are the Updatable hooks; both rely on onCreate having set
 * mDBTick, mChartTime, mGraphWidth and mComp.
 */
public class TickViewFav extends Fragment implements Updatable {
    Context mCT;
    /**
     * A non-PRO user may store this many configs before the add row refuses to open the editor;
     * the count is taken over all pages through RTWDBTick.getCount.
     */
    int FAV_FREE_MAX_COUNT = 12;
    RTWDBTick mDBTick;

    /**
     * Rows of this page; adapter position i shows element i, and one extra position after the last
     * holds the add row.
     */
    List<Ticker> mTickCoins;
    /**
     * Cache of fetched charts keyed by exchange id and pair, with at most one entry per key. An
     * entry is added before its fetch starts, so its bitmap and data stay null until the task
     * finishes.
     */
    List<ChartBmp> mTickChart;

    TickAdapter mTickAdapter;
    Comparator<Ticker> mComp;
    int mFavPage;
    /**
     * Span of the favourite chart in hours, read from RTWDB; it chooses the candle size and the
     * candle count in HttpAsyncTaskFavChart.
     */
    int mChartTime = 24;
    /**
     * Chart bitmap width in pixels, converted from 160dp with the display density.
     */
    int mGraphWidth;

    public TickViewFav() {
        mTickAdapter = new TickAdapter();
        // Synchronized because chart tasks read these lists and write ChartData into rows from a
        // pool thread, while the UI thread sorts and binds them.
        mTickCoins = Collections.synchronizedList(new ArrayList<>());
        mTickChart = Collections.synchronizedList(new ArrayList<>());
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // onCreate and every later step use this Context, and the fragment lifecycle calls
        // onAttach before onCreate.
        mCT = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDBTick = RTWDBTick.getInstance(mCT);
        mChartTime = RTWDB.getInstance(mCT).getFavChartTime();

        int graphWidthDp = 160;
        // For example, a display density of 3.0 gives 480 pixels.
        mGraphWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, graphWidthDp, getContext().getResources()
                .getDisplayMetrics());

        // The comparator must exist before updateFavs sorts in onResume.
        updateCompFunc();

        List<TickConfig> rcfgs = mDBTick.getAllTickConfigs();

        // Rows start with zero price and change, which getView shows as "--" until a ticker task
        // fills them in.
        for (TickConfig tc : rcfgs) {
            if (tc.mFavIdx == mFavPage) {
                mTickCoins.add(new Ticker(tc.getEX(), tc.getPair(), 0.0, 0.0, 0.0, tc.mBase, tc.id));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tickfrag, container, false);

        final ListView lv = rootView.findViewById(R.id.listview1);
        lv.setAdapter(mTickAdapter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts a fresh round of ticker fetches for the current rows.
        updateFavs();
    }

    @Override
    public void updateSortOption() {
        updateCompFunc();
        // Re-sorting the current rows is enough; nothing is fetched again.
        Collections.sort(mTickCoins, mComp);
        mTickAdapter.notifyDataSetChanged();
    }

    @Override
    public void updateTick() {
        U.print("updateFavTick updateFavTick:" + mFavPage + " ::" + RTWDB.getInstance(mCT).getFavChartTime());

        // The span is read again here, so a change made elsewhere applies to the charts fetched
        // after this call.
        mChartTime = RTWDB.getInstance(mCT).getFavChartTime();
        // Both lists are emptied. Dropping the chart cache makes every row fetch a new chart with
        // the current span when it is next bound.
        mTickCoins.removeAll(mTickCoins);
        mTickChart.removeAll(mTickChart);

        List<TickConfig> rcfgs = mDBTick.getAllTickConfigs();

        for (TickConfig tc : rcfgs) {
            if (tc.mFavIdx == mFavPage) {
                mTickCoins.add(new Ticker(tc.getEX(), tc.getPair(), 0.0, 0.0, 0.0, tc.mBase, tc.id));
            }
        }

        // Notifying before the fetches shows the rebuilt rows at once, with placeholder prices.
        mTickAdapter.notifyDataSetChanged();

        updateFavs();
    }

    /**
     * Starts ticker fetches for each config on this page and returns the number of all stored
     * configs, not just this page's.
     */
    private int updateFavs() {
        List<TickConfig> rcfgs = mDBTick.getAllTickConfigs();

        boolean plLoading = false;
        boolean bfLoading = false;
        boolean btxLoading = false;
        boolean bthLoading = false;
        for (TickConfig tc : rcfgs) {
            // Page 0 also takes configs with a negative favourite index, while other pages take
            // only an exact match. onCreate and updateTick add rows only for exact matches, so a
            // fetch for such a config finds no row to update.
            if (mFavPage == 0) {
                if (tc.mFavIdx > 0) continue;
            } else {
                if (tc.mFavIdx != mFavPage) continue;
            }

            // PL, BF, BTX and BTH load all their tickers at once, only the first entry of each triggers it
            if (tc.getEX() == G.EXID_PL && !plLoading) {
                new HttpAsyncTaskFavTicker(tc.getEX()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                plLoading = true;
            } else if (tc.getEX() == G.EXID_BF && !bfLoading) {
                new HttpAsyncTaskFavTicker(tc.getEX()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                bfLoading = true;
            } else if (tc.getEX() == G.EXID_BTX && !btxLoading) {
                new HttpAsyncTaskFavTicker(tc.getEX()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                btxLoading = true;
            } else if (tc.getEX() == G.EXID_BTH && !bthLoading) {
                new HttpAsyncTaskFavTicker(tc.getEX()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                bthLoading = true;
            } else {
                // Later entries of PL, BF, BTX and BTH also reach this branch once their flag
                // is set, so each of them gets a per-pair request as well as the bulk one.
                new HttpAsyncTaskGetTicker(tc.getEX(), tc.getPair()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        // This sorts the rows as they are now. A non-empty list is redrawn by the tasks when they
        // finish, so only an empty one is notified here.
        Collections.sort(mTickCoins, mComp);

        if (mTickCoins.size() == 0)
            mTickAdapter.notifyDataSetChanged();

        return rcfgs.size();
    }


    /**
     * Fetches every ticker of one exchange in a single call and copies the prices into this page's
     * rows for that exchange.
     */
    private class HttpAsyncTaskFavTicker extends AsyncTask<Void, Void, Void> {
        int mEX = 0;
        Ticker mTick;
        ArrayList<Ticker> mTicks;

        HttpAsyncTaskFavTicker(int ex) {
            mEX = ex;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mTicks = UtilTick.getTickers(mCT, mEX);
            } catch (Exception e) {
                // On failure an empty list is left, so onPostExecute changes no price but still
                // re-sorts and redraws.
                mTick = new Ticker();
                mTicks = new ArrayList<Ticker>();
                U.print(e.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            // Rows of other exchanges are skipped, so several bulk tasks can finish in any order
            // without touching each other's rows.
            for (Ticker tc : mTickCoins) {
                if (tc.ex == mEX) {
                    if (mTicks != null) {
                        for (Ticker t : mTicks) {
                            // Pairs match ignoring case, and the first match wins. The change is
                            // reset and cd cleared, then the cached chart is copied back, as getView
                            // does, so the chart sort below sees it.
                            if (tc.pair.equalsIgnoreCase(t.pair)) {
                                tc.price = t.price;
                                tc.change = 0.0;
                                tc.cd = null;
                                for (ChartBmp cb : mTickChart)
                                    if (cb.ex == tc.ex && cb.pair.equals(tc.pair)) tc.cd = cb.cd;
                                break;
                            }
                        }
                    }
                }
            }

            Collections.sort(mTickCoins, mComp);
            mTickAdapter.notifyDataSetChanged();

        }
    }

    /**
     * Builds mComp from MainActivity.mSort. Values 0 and 1 sort by display name, descending and
     * ascending, ignoring case. Values 2 and 3 sort by price, ascending and descending, and values
     * 4 and 5 sort by chart percent diff, ascending and descending. Any other value keeps the
     * previous comparator.
     */
    private void updateCompFunc() {
        switch (MainActivity.mSort) {
            case 0:
                mComp = new Comparator<Ticker>() {
                    @Override
                    public int compare(final Ticker left, final Ticker right) {
                        return left.dispName.compareToIgnoreCase(right.dispName) * -1;
                    }
                };
                break;
            case 1:
                mComp = new Comparator<Ticker>() {
                    @Override
                    public int compare(final Ticker left, final Ticker right) {
                        return left.dispName.compareToIgnoreCase(right.dispName);
                    }
                };
                break;
            case 2:
                mComp = new Comparator<Ticker>() {
                    @Override
                    public int compare(final Ticker left, final Ticker right) {
                        return Double.compare(left.price, right.price);
                    }
                };
                break;
            case 3:
                mComp = new Comparator<Ticker>() {
                    @Override
                    public int compare(final Ticker left, final Ticker right) {
                        return Double.compare(right.price, left.price);
                    }
                };
                break;
            case 4:
                mComp = new Comparator<Ticker>() {
                    @Override
                    public int compare(final Ticker left, final Ticker right) {
                        // Rows without chart data sort first in this ascending order; for example,
                        // diffs null, 2.5 and -1.0 sort as null, -1.0, 2.5.
                        if (left.cd == null)
                            return right.cd == null ? 0 : -1;
                        if (right.cd == null)
                            return 1;
                        return Double.compare(left.cd.diff, right.cd.diff);
                    }
                };
                break;
            case 5:
                mComp = new Comparator<Ticker>() {
                    @Override
                    public int compare(final Ticker left, final Ticker right) {
                        // Here rows without chart data go last, so diffs 2.5, null and -1.0 sort
                        // as 2.5, -1.0, null.
                        if (left.cd == null)
                            return right.cd == null ? 0 : 1;
                        if (right.cd == null)
                            return -1;
                        return Double.compare(right.cd.diff, left.cd.diff);
                    }
                };
                break;
        }
    }

    /**
     * One cache entry: the exchange and pair it belongs to, the fetch start time in epoch seconds,
     * the drawn bitmap and the chart data.
     */
    class ChartBmp {
        long time = 0;
        int ex = 0;
        String pair = "";
        Bitmap bmp = null;
        ChartData cd = null;
    }

    /**
     * Fetches chart data for one pair, draws its bitmap and copies the data into the matching
     * rows.
     */
    private class HttpAsyncTaskFavChart extends AsyncTask<Void, Void, Void> {
        ChartBmp mCB;

        /**
         * The constructor runs on the caller's thread, so the cache entry is in place before the
         * task starts. A later getView finds the entry and shows "No chart" instead of starting a
         * second fetch.
         */
        HttpAsyncTaskFavChart(int ex, String pair) {
            mCB = new ChartBmp();
            mCB.ex = ex;
            mCB.pair = pair;
            mCB.time = System.currentTimeMillis() / 1000;

            // Any older entry for the same exchange and pair is dropped first, which keeps one
            // entry per key.
            for (int ii = 0; ii < mTickChart.size(); ++ii) {
                if (mTickChart.get(ii).ex == mCB.ex && mTickChart.get(ii).pair.equals(mCB.pair)) {
                    mTickChart.remove(ii);
                    break;
                }
            }

            mTickChart.add(mCB);

            U.print("START ------------------------------------------------------------------- " + mCB.pair);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                int count = 0;
                ChartData cd = null;
                // The span picks the candle size and the number of candles. For example, 24 hours
                // uses 1H candles with count 24, 72 hours uses 4H with count 18, and 720 hours
                // uses 1D with count 30.
                if (mChartTime <= 48) {
                    cd = UtilChart.getQuickChart(mCT, mCB.ex, mCB.pair, G.CHART_1H, true);
                    count = mChartTime / 1;
                } else if (mChartTime <= (24 * 7)) {
                    cd = UtilChart.getQuickChart(mCT, mCB.ex, mCB.pair, G.CHART_4H, true);
                    count = mChartTime / 4;
                } else {
                    cd = UtilChart.getQuickChart(mCT, mCB.ex, mCB.pair, G.CHART_1D, true);
                    count = mChartTime / 24;
                }

                // An exception before the assignment below leaves mCB.cd null, which getView shows
                // as "No chart".
                cd.updateMinMax(count);
                mCB.cd = cd;

                // Height is 10/24 of the width and the scale is width over 160, that is, pixels
                // per dp. At 480 pixels wide this gives a 200-pixel height and a scale of 3.0.
                mCB.bmp = MyGraph.getGraphSimple(mGraphWidth, (mGraphWidth * 10 / 24), mGraphWidth * 1.0f / 160,
                        count, cd);

                // The data goes into every row with this exchange and pair, so sorts 4 and 5 can
                // use it before the row is bound again.
                for (int ii = 0; ii < mTickCoins.size(); ++ii) {
                    if (mTickCoins.get(ii).ex == mCB.ex && mTickCoins.get(ii).pair.equals(mCB.pair)) {
                        mTickCoins.get(ii).cd = cd;
                    }
                }
            } catch (Exception e) {
                U.print(e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            // This runs even when the fetch failed, so the row is still redrawn with its fallback.
            Collections.sort(mTickCoins, mComp);
            mTickAdapter.notifyDataSetChanged();

            U.print("END ------------------------------------------------------------------- " + mCB.pair);
        }
    }

    /**
     * Fetches one pair's ticker and sets the price and percent change on the matching rows.
     */
    private class HttpAsyncTaskGetTicker extends AsyncTask<Void, Void, Void> {
        int mEX = 0;
        String mPair = "";
        Ticker mTick;
        ProgressDialog asyncDialog;

        HttpAsyncTaskGetTicker(int ex, String pair) {
            mEX = ex;
            mPair = pair;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            asyncDialog = new ProgressDialog(mCT);
            asyncDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            asyncDialog.setMessage("Updating tickers...");
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mTick = UtilTick.getTicker(mCT, mEX, mPair);
            } catch (Exception e) {
                mTick = null;
                U.print(e.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            // A failed fetch leaves the rows, the dialog and the order untouched.
            if (mTick == null) return;

            for (int i = 0; i < mTickCoins.size(); ++i) {
                // Every row of this exchange and pair takes this price.
                if (mTickCoins.get(i).ex == mEX && mTickCoins.get(i).pair.equals(mPair)) {
                    mTickCoins.get(i).price = mTick.price;

                    double base = mTickCoins.get(i).base;
                    if (base != 0) {
                        // Change is the percent move from the stored base; for example, price 110
                        // with base 100 gives 10.0. A zero base keeps the previous change rather
                        // than dividing by zero.
                        mTickCoins.get(i).change = (mTick.price - base) * 100.0 / base;
                    }
                }
            }

            asyncDialog.dismiss();

            Collections.sort(mTickCoins, mComp);
            mTickAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows one row per entry of mTickCoins plus a final add row, and recycles ticker row views
     * through a holder.
     */
    class TickAdapter extends BaseAdapter {
        int TYPENORMAL = 0, TYPEADD = 1;
        DecimalFormat mFmt2 = new DecimalFormat("#.##");

        @Override
        public int getItemViewType(int position) {
            // Only the position just past the last ticker is the add row; with 3 tickers,
            // positions 0 to 2 are normal and 3 is the add row.
            if (mTickCoins.size() == position) return TYPEADD;
            else return TYPENORMAL;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getCount() {
            // The extra position is the add row.
            return mTickCoins.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class Viewholder {
            View title;
            TextView tve;
            TextView tv1;
            TextView tv2;
            TextView tv4;
            TextView tv5;
            ImageView iv2;
            ImageView ivadd;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Viewholder holder = null;
            final View v;

            if (getItemViewType(position) == TYPEADD) {
                LayoutInflater vi = (LayoutInflater) mCT.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The add row is inflated fresh on each call and never reused.
                v = vi.inflate(R.layout.tickcoinsfavadd, null);

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // A non-PRO user with 12 or more stored configs, across all pages, gets a
                        // notice instead of the editor.
                        if (!G.PROSub &&
                                RTWDBTick.getInstance(mCT).getCount() >= FAV_FREE_MAX_COUNT) {
                            new AlertDialog.Builder(new ContextThemeWrapper(mCT, R.style.AppTheme))
                                    .setTitle("(^_^;)")
                                    .setMessage(R.string.trial_noti_favchtcnt)
                                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    }).show();
                            return;
                        }

                        TickPop popup = new TickPop(mCT);
                        popup.setNoti(new TickPop.OnUpdateListener() {
                            @Override
                            public void OnUpdate(int from, int to) {
                                // The editor's result is passed on to MainActivity.updateFavPage
                                // with the two values it reports.
                                MainActivity.updateFavPage(from, to);
                            }
                        });
                        // Opens the editor with the default exchange and this page's index.
                        popup.showPopup(G.EXID_DEFAULT, null, mFavPage);
                    }
                });
            } else {
                // A ticker row view and its holder are created once and then reused through the
                // view's tag.
                if (convertView == null) {
                    holder = new Viewholder();
                    LayoutInflater vi = (LayoutInflater) mCT.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.tickcoinsfav, null);

                    holder.title = v.findViewById(R.id.cointitle);
                    holder.tve = v.findViewById(R.id.textViewEX);
                    holder.tv1 = v.findViewById(R.id.textView);
                    holder.tv2 = v.findViewById(R.id.textView2);
                    holder.tv4 = v.findViewById(R.id.textView4);
                    holder.tv5 = v.findViewById(R.id.textView5);
                    holder.iv2 = v.findViewById(R.id.imageView2);
                    holder.ivadd = v.findViewById(R.id.imageView6);

                    v.setTag(holder);

                } else {
                    v = convertView;
                    holder = (Viewholder) v.getTag();
                }
                // A recycled view may carry state from another row, so visibility and the change
                // text are reset before binding.
                holder.ivadd.setVisibility(View.GONE);
                holder.tve.setVisibility(View.VISIBLE);
                holder.tv4.setVisibility(View.VISIBLE);
                holder.tv4.setText("");

                // Unsupported exchanges show a notice, and a zero price means no ticker has
                // arrived yet.
                if (!G.isSupportedEx(mTickCoins.get(position).ex)) {
                    holder.tv2.setText("Not supported");
                } else {
                    if (mTickCoins.get(position).price == 0.0) {
                        holder.tv2.setText("--");
                    } else {
                        holder.tv2.setText(G.CommFormat(mTickCoins.get(position).price));

                        double price = mTickCoins.get(position).price;
                        double base = mTickCoins.get(position).base;
                        if (price != 0 && base != 0) {
                            // The change is recomputed on each bind and written back into the row,
                            // so a change reset to 0 by the bulk fetch is restored here. For
                            // example, price 95 with base 100 gives -5.0, shown in red.
                            double per = (price - base) * 100.0 / base;
                            mTickCoins.get(position).change = per;

                            holder.tv4.setText(G.getTickChangeString(per));
                            if (per >= 0)
                                holder.tv4.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                            else
                                holder.tv4.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                        } else {
                            holder.tv4.setText("");
                        }
                    }
                }
            }

            // the add row has no holder and needs no further binding
            if (holder == null) return v;

            // From here on the row is read by position, and the click listeners below also look up
            // mTickCoins by position when they are clicked.
            final String dispName = EXUtil.getDispName(mTickCoins.get(position).ex, mTickCoins.get(position).pair);

            holder.tve.setText(G.getEXFullName(mTickCoins.get(position).ex, mTickCoins.get(position).pair));
            holder.tv1.setText(dispName);

            holder.title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TickPop popup = new TickPop(mCT);
                    popup.setNoti(new TickPop.OnUpdateListener() {
                        @Override
                        public void OnUpdate(int from, int to) {
                            MainActivity.updateFavPage(from, to);
                        }
                    });
                    // Opens the editor on this row's stored config, found by its database id.
                    popup.showPopup(mTickCoins.get(position)._dbid);
                }
            });

            holder.title.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    final Ticker tick = mTickCoins.get(position);
                    new AlertDialog.Builder(new ContextThemeWrapper(mCT, R.style.AppTheme))
                            .setIcon(R.mipmap.delete)
                            .setTitle(R.string.del_f)
                            .setMessage(dispName + "(" + G.getEXNick(mTickCoins.get(position).ex, mTickCoins.get(position).pair) + ")")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Deletes the stored config first, then the row that the
                                    // dialog names, wherever a re-sort has moved it.
                                    mDBTick.deleteByKey(tick._dbid);
                                    mTickCoins.remove(tick);
                                    notifyDataSetChanged();
                                }
                            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).show();
                    return true;
                }
            });

            // Looks up this row's cached chart. A found entry also copies its data into the row,
            // so the chart sorts see it.
            boolean isFound = false;
            for (int j = 0; j < mTickChart.size(); ++j) {
                if (mTickChart.get(j).ex == mTickCoins.get(position).ex && mTickChart.get(j).pair.equals(mTickCoins.get(position).pair)) {
                    isFound = true;
                    mTickCoins.get(position).cd = mTickChart.get(j).cd;

                    // An entry whose fetch is still running or has failed has null data and shows
                    // "No chart".
                    if (mTickChart.get(j).cd != null && G.isSupportedEx(mTickChart.get(j).ex)) {
                        holder.iv2.setImageBitmap(mTickChart.get(j).bmp);
                        // The diff is shown with at most two decimals; for example, 3.14159 shows
                        // as 3.14%.
                        holder.tv5.setText(mFmt2.format(mTickChart.get(j).cd.diff) + "%");
                    } else {
                        holder.iv2.setImageResource(0);
                        holder.tv5.setText("No chart");
                    }
                    break;
                }
            }

            // With no entry, a fetch starts here. Its constructor adds the entry, so binding this
            // row again does not start another fetch.
            if (!isFound) {
                holder.iv2.setImageResource(0);
                holder.tv5.setText("No chart");
                new HttpAsyncTaskFavChart(mTickCoins.get(position).ex,
                        mTickCoins.get(position).pair).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            // Tapping a row refreshes its price and chart, then opens a chart popup with
            // G.CHART_1H, 48 and the row's base.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new HttpAsyncTaskGetTicker(mTickCoins.get(position).ex,
                            mTickCoins.get(position).pair).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    new HttpAsyncTaskFavChart(mTickCoins.get(position).ex,
                            mTickCoins.get(position).pair).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    ChartPop chrtpop = new ChartPop(mCT);
                    chrtpop.showPopup(mTickCoins.get(position).ex,
                            mTickCoins.get(position).pair, G.CHART_1H, 48, mTickCoins.get(position).base);
                }
            });

            return v;
        }
    }
}
