/*
 * Shows a dialog that ranks coins by market cap. showPopup inflates the layout, binds CapAdapter
 * to the list, shows the dialog and only then starts a background download. The task fetches the
 * total cap and the coin list, swaps the new list into mList, refreshes the adapter and writes the
 * first coin's share of the total into the header text. Tapping a row rewrites that header with
 * that row's rank and share. The adapter, the task and the click listeners share mList, mTotal and
 * mTotalCap, so showPopup must assign mCapAdapter and mTotalCap before the task can finish.
 */
package com.valvinor.realtimewidget;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.valvinor.global.G;
import com.valvinor.global.U;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class CapPop {
    /**
     * Always shows a sign and two decimals: 1.5 becomes "+1.50" and -0.25 becomes "-0.25".
     */
    static DecimalFormat dfprc10 = new DecimalFormat("+##0.00;-##0.00");
    /**
     * Up to two decimals with no grouping, so 25.0 prints as "25" and 12.345 as "12.34" or "12.35"
     * by half-even rounding.
     */
    static DecimalFormat dfprcper = new DecimalFormat("##.##");
    /**
     * Whole numbers grouped by thousands, with any fraction rounded away: 1234567.8 becomes
     * "1,234,568".
     */
    static DecimalFormat dfprc = new DecimalFormat("###,###,###,###,###,###");
    /**
     * Starts empty, so the list shows no rows until the first download succeeds.
     */
    ArrayList<Market> mList = new ArrayList<>();
    Context mCT;
    AlertDialog mDLG;

    public CapPop(Context context) {
        mCT = context;
    }
    //顯示popup
    public void showPopup() {
        // Created before the list binds and before the task starts, because onPostExecute calls
        // notifyDataSetChanged on it.
        mCapAdapter = new CapAdapter();

        View layout = ((LayoutInflater) mCT.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.marketcap, null);
        ((ListView)layout.findViewById(R.id.listview1)).setAdapter(mCapAdapter);
        mTotalCap = (TextView)layout.findViewById(R.id.textView11);
        mTotalCap.setText("\nUpdating...");
        ((TextView)layout.findViewById(R.id.textViewC)).setText("Top "+G.TOP_CAP);

        mDLG = new AlertDialog.Builder(new ContextThemeWrapper(mCT, R.style.AppTheme))
                .setView(layout)
                .create();
        mDLG.show();

        // Runs on the shared thread pool, so it does not wait behind other AsyncTasks on the
        // default serial executor.
        new HttpAsyncTaskCap().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    long mTotal;
    TextView mTotalCap;

    /**
     * Loads the total cap first, then the per-coin list, off the UI thread. If either call throws,
     * mList keeps its previous value and mTotal may stay 0.
     */
    private class HttpAsyncTaskCap extends AsyncTask<Void, Void, Void> {
        /**
         * Stays null if either call throws, including when the total fails before the list is
         * fetched.
         */
        ArrayList<Market> mNew;
        @Override
        protected Void doInBackground(Void... jsons) {
            try {
                mTotal=UtilTick.getMarketCapTot();
                mNew = UtilTick.getMarketCap();
            } catch(Exception e) {
                U.showNWerrInTh(mCT);
                U.print(e.toString());
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // A failed download keeps the earlier list instead of clearing it.
            if (mNew != null) mList = mNew;
            mCapAdapter.notifyDataSetChanged();
            // nothing to summarize when the download failed
            if (mList.isEmpty()) {
                return;
            }
            // Share is cap*100/mTotal; for example, a cap of 500 out of a total of 2000 shows "25%".
            mTotalCap.setText("1)\t"+mList.get(0).sym+""+ " \t" + dfprcper.format(mList.get(0).cap*1.0*100/ mTotal) + "%" + "\nTotal Cap: "+ dfprc.format(mTotal) + " USD");
        }
    }

    class CapAdapter extends BaseAdapter
    {
        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public String getItem(int position) {
            // Returns only the position as text; getView reads each row's data straight from
            // mList.
            return ""+position;
        }

        @Override
        public long getItemId(int position) {
            return position ;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Viewholder holder;
            // A new row view is inflated only when there is none to recycle; the holder caches its
            // three TextViews in the view's tag.
            if (convertView == null) {
                holder = new Viewholder();
                LayoutInflater inflater = (LayoutInflater) mCT.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.polocoins, null);
                holder.tv1 = (TextView) convertView.findViewById(R.id.textView);
                holder.tv2 = (TextView) convertView.findViewById(R.id.textView2);
                holder.tv3 = (TextView) convertView.findViewById(R.id.textView3);
                convertView.setTag(holder);
            }
            else
            {
                holder = (Viewholder) convertView.getTag();
            }

            holder.tv1.setText(mList.get(position).name);

            // Shows the grouped cap and the raw price on two lines.
            holder.tv2.setText(dfprc.format(mList.get(position).cap)+"\n"+mList.get(position).price);

            holder.tv3.setText(dfprc10.format(mList.get(position).change));
            // A change of exactly zero counts as a rise and is shown green.
            if(mList.get(position).change<0)
            {
                holder.tv3.setTextColor(mCT.getResources().getColor(android.R.color.holo_red_dark));
            } else {
                holder.tv3.setTextColor(mCT.getResources().getColor(android.R.color.holo_green_dark));
            }
            // Rank is one-based, and the listener is rebuilt on every bind, so a recycled view
            // always reports its current row.
            final int rank = position+1;
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the same header format as onPostExecute, but with the tapped row's rank
                    // instead of 1.
                    mTotalCap.setText(rank + ")\t" + mList.get(rank - 1).sym + "" + " " + dfprcper.format(mList.get(rank - 1).cap * 1.0*100 / mTotal) + "%" + "\nTotal Cap: " + dfprc.format(mTotal) + " USD");

                }

            });

            return convertView;
        }

        class Viewholder
        {
            TextView tv1,tv2,tv3;
        }
    }
    CapAdapter mCapAdapter;
}
