/*
 * Shows the total market capitalisation, a 24-point chart of it and a ranked list with each
 * entry's share of the total, its price and its change. Each onResume starts two independent tasks
 * on the thread pool. HttpAsyncTaskCap gets the total and the list through UtilTick, and
 * HttpAsyncTaskCapChart gets chart data through UtilChart. Both do their network work in
 * doInBackground and touch views only in onPostExecute, which relies on onCreateView having
 * assigned the view fields first. updateTick and updateSortOption do nothing, so the data
 * refreshes only on resume.
 */
package com.valvinor.realtimewidget;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valvinor.exchanges.ChartData;
import com.valvinor.global.G;
import com.valvinor.global.U;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class TickViewMKC extends Fragment implements Updatable{
    

    Context mCT;
    /**
     * Written by the list task and read by the adapter, which divides each entry's cap by it for
     * the share column.
     */
    long mTotal;
    TextView tvTotal;TextView tvCh;ImageView ivCht;

    /**
     * Always shows a sign: 1.5 gives "+1.50" and -0.3 gives "-0.30"; mFmt2 gives two fixed
     * decimals for the chart change.
     */
    DecimalFormat mFmt=new DecimalFormat("+##0.00;-##0.00");
    DecimalFormat mFmt2=new DecimalFormat("##0.00");
    ArrayList<Market> mList=new ArrayList<>();
    CapAdapter mCapAdapter = new CapAdapter();

    public TickViewMKC() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCT=context;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v= inflater.inflate(R.layout.tickfragmkc, container, false);
        tvTotal=(TextView)v.findViewById(R.id.textView3);
        tvCh=(TextView)v.findViewById(R.id.textView4);
        ivCht=(ImageView)v.findViewById(R.id.imageView1);
        ListView lv=v.findViewById(R.id.listview1);
        lv.setAdapter(mCapAdapter);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        HttpAsyncTaskCap ht=new HttpAsyncTaskCap();
        ht.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        HttpAsyncTaskCapChart ht2=new HttpAsyncTaskCapChart();
        ht2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    @Override
    public void updateTick() {


    }
    @Override
    public void updateSortOption() {}



    private class HttpAsyncTaskCap extends AsyncTask<Void, Void, Void>{
        /**
         * Stays null if getMarketCap throws, which onPostExecute uses to keep the previous list.
         */
        ArrayList<Market> mNew;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                 // The total is assigned on the worker thread; the new list replaces mList as a
                 // whole in onPostExecute, on the UI thread, just before notifyDataSetChanged.
                 mTotal = UtilTick.getMarketCapTot();

                  mNew=UtilTick.getMarketCap();

            } catch (Exception e) {
                U.showNWerrInTh(mCT);
                U.print(e.toString());
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
           // Runs even after an error; if the total call failed, mTotal keeps its previous value,
           // which is 0 before any success.
           tvTotal.setText(G.CommFormat(mTotal));
            if(mNew!=null)mList=mNew;
            mCapAdapter.notifyDataSetChanged();
        }
    }
    private class HttpAsyncTaskCapChart extends AsyncTask<Void, Void, Void>{
        ChartData mCD=null;
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // If this call throws, mCD stays null and onPostExecute leaves the previous chart
                // and text in place.
                mCD=UtilChart.getQuickChart(mCT,G.EXID_MKC,"ALL",G.CHART_1H,true);
                mCD.updateMinMax(24);
            } catch (Exception e) {
                U.showNWerrInTh(mCT);
                U.print(e.toString());
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            if(mCD!=null){
                // A fixed 240x100 px bitmap at scale 2.0 with 24 points, the same count passed to
                // updateMinMax.
                ivCht.setImageBitmap(MyGraph.getGraphSimple(240,100 , 2.0f, 24, mCD));
                // Uses the fragment's "##0.00" format, so 3.1 shows as "3.10%".
                tvCh.setText(mFmt2.format( mCD.diff)+"%");
            }
        }
    }
    class CapAdapter extends BaseAdapter {
        /**
         * Shadows the fragment's two-decimal mFmt2, so shares drop trailing zeros: 12.5 shows as
         * "12.5%".
         */
        DecimalFormat mFmt2=new DecimalFormat("#.##");
        @Override
        public int getCount()  {
            return mList.size();

        }

        @Override
        public Object getItem(int index) {
            return null;
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(final int index, View view, ViewGroup arg2)  {
            Viewholder vh;
            if (view==null)
            {
                vh=new Viewholder();
                LayoutInflater inflater = (LayoutInflater) mCT.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.tickcoinsmkc, null);
                vh.tvfull=(TextView) view.findViewById(R.id.textViewfull);
                vh.tvshort=(TextView) view.findViewById(R.id.textViewshort);
                vh.tvcap=(TextView) view.findViewById(R.id.textViewcap);
                vh.tvper=(TextView) view.findViewById(R.id.textViewper);
                vh.tvprc=(TextView) view.findViewById(R.id.textViewprc);
                vh.tvchg=(TextView) view.findViewById(R.id.textViewCh);
                view.setTag(vh);
            }
            else
            {
                vh=(Viewholder) view.getTag();
            }


            vh.tvfull.setText((index+1)+") "+mList.get(index).sym);
            // The 100.0 factor makes the division floating-point: a cap of 500 with mTotal 2000
            // gives 25, shown as "25%".
            vh.tvper.setText(mFmt2.format( 100.0*mList.get(index).cap*1.0/mTotal)+"%");


            vh.tvchg.setText(mFmt.format( mList.get(index).change));
            vh.tvcap.setText(G.CommFormat(mList.get(index).cap));
            vh.tvshort.setText(mList.get(index).name);
            vh.tvprc.setText(G.CommFormat(mList.get(index).price));

            // A change of exactly zero counts as a rise and is drawn green.
            if(mList.get(index).change>=0.0)
            vh.tvchg.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
            else
                vh.tvchg.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            return view;
        }

        class Viewholder {
            TextView tvfull;
            TextView tvchg;
            TextView tvshort;
            TextView tvcap;TextView tvper;TextView tvprc;
        }

    }

}
