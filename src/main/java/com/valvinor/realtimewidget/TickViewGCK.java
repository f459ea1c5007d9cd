/*
 * Shows a ranked list of up to 100 coins from the CoinGecko markets endpoint. Each row has the
 * price, the 24-hour change and a small chart built from the coin's sparkline prices. onResume and
 * updateTick each start an HttpAsyncTaskGCK. Its onPreExecute decides whether to refetch; if not,
 * doInBackground only redraws the existing charts when the chart-time setting has changed.
 * Parsing, getCD sampling and bitmap drawing run on the worker thread, while the list swap and
 * adapter refresh happen on the UI thread. The change flags that updateTick sets are shared with
 * the task, which clears them after a pass that does not throw.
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
import com.valvinor.exchanges.Ticker;
import com.valvinor.global.G;
import com.valvinor.global.U;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TickViewGCK extends Fragment implements Updatable{
    

    Context mCT;
    RTWDBTick mDBTick;

    /**
     * Limit for users without G.PROSub: once RTWDBTick already holds this many entries, the
     * add-row click handler shows a notice instead of opening TickPop.
     */
    int FAV_FREE_MAX_COUNT=12;
    int mFavPage;
    /**
     * Sampling window passed to getCD; the default 168 selects its every-4th-sample branch. It is
     * overwritten from RTWDB in onCreate and again in updateTick when the stored value differs.
     */
    int mChartTime=168;

    /**
     * Set by updateTick and read and cleared by HttpAsyncTaskGCK. The currency flag forces a
     * network fetch, while the chart flag on its own only makes the task redraw charts from the
     * stored prices.
     */
    boolean bChartTimeCfgChanged=false;
    boolean bCurrencyCfgChanged=false;


    /**
     * Chart width in pixels for 160 dp; for example, at density 3.0 it is 480.
     */
    int mGraphWidth;

    /**
     * Reassigned by every getCD call during a task, so its time is what onPreExecute measures the
     * 15-second throttle against.
     */
    ChartData mCD=new ChartData(0);
    Comparator<Ticker> mComp;
    DecimalFormat mFmt2=new DecimalFormat("#.##");



    /**
     * The worker thread builds each fetch's coins in its own list; they reach this list on the UI
     * thread.
     */
    List<TickerGCK> mTickCoins           = Collections.synchronizedList(new ArrayList<TickerGCK>());
    List<ChartBmp> mTickChart            = Collections.synchronizedList(new ArrayList<ChartBmp>());
    TickAdapter mTickAdapter = new TickAdapter();
    String mCurrency;

    public TickViewGCK() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is stored before onCreate runs, because onCreate needs it to open RTWDB and
        // RTWDBTick.
        mCT=context;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDBTick= RTWDBTick.getInstance(mCT);
        // Settings are read once here; later changes reach the fragment only through updateTick's
        // comparisons.
        mChartTime=RTWDB.getInstance(mCT).getGCKChartTime();
        mCurrency=RTWDB.getInstance(mCT).getGCKCur();
        mGraphWidth=   (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, getContext().getResources().getDisplayMetrics() );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v= inflater.inflate(R.layout.tickfrag, container, false);
        ListView lv=v.findViewById(R.id.listview1);
        lv.setAdapter(mTickAdapter);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume starts a task, but the task's onPreExecute decides whether it actually goes
        // to the network.
        HttpAsyncTaskGCK ht=new HttpAsyncTaskGCK();
        ht.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void updateTick() {

        // A flag is set only when the stored value differs from the cached one, so calling
        // updateTick repeatedly without a settings change adds no extra work beyond the throttle
        // check.
        if(mChartTime!= RTWDB.getInstance(mCT).getGCKChartTime()){
            mChartTime=RTWDB.getInstance(mCT).getGCKChartTime();
            bChartTimeCfgChanged=true;

        }

        U.print(mCurrency+"  vs  "+ RTWDB.getInstance(mCT).getGCKCur()+" "+mCurrency.equals(RTWDB.getInstance(mCT).getGCKCur()));
        if(!mCurrency.equals(RTWDB.getInstance(mCT).getGCKCur())){

            mCurrency=RTWDB.getInstance(mCT).getGCKCur();
            bCurrencyCfgChanged=true;

        }
        // The task is started even when nothing changed; within 15 seconds of the last chart build
        // it neither fetches nor redraws.
        HttpAsyncTaskGCK ht=new HttpAsyncTaskGCK();
        ht.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }
    @Override
    public void updateSortOption() {

    }

    /**
     * Each instance handles one refresh: onPreExecute picks the mode on the UI thread,
     * doInBackground fetches or redraws, and onPostExecute publishes. mNew belongs to the
     * instance, so tasks running at the same time never share a buffer.
     */
    private class HttpAsyncTaskGCK extends AsyncTask<Void, Void, Void>{
        /**
         * bRun records the mode chosen in onPreExecute, so that doInBackground and onPostExecute
         * act on the same decision.
         */
        ProgressDialog asyncDialog;boolean bRun=false;
        List<TickerGCK> mNew=new ArrayList<>();
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            long now=  System.currentTimeMillis()/1000;

            // For example, with no currency change a task started 10 seconds after the last chart
            // build leaves bRun false, and one started at 16 seconds refetches; now is in seconds.
            if(bCurrencyCfgChanged || ( now-mCD.time>15)) {
                bRun=true;
                // Empties the visible list straight away, so that rows priced in the old currency
                // don't stay on screen while the fetch runs.
                mTickCoins.removeAll(mTickCoins);
                mTickAdapter.notifyDataSetChanged();
            }
            asyncDialog = new ProgressDialog(mCT);
            asyncDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            asyncDialog.setMessage("Updating...");
            // The spinner is created in every case but shown only while the fragment is the
            // visible page, so the later dismiss calls always have an instance.
            if(getUserVisibleHint())
            asyncDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                long now=  System.currentTimeMillis()/1000;
                U.print("HttpAsyncTaskGCK:"+bChartTimeCfgChanged+" "+(now-mCD.time));
                if(bRun) {
                    // Requests 100 coins ordered by market cap, with sparkline prices. The
                    // currency is read from RTWDB at fetch time and lowercased for the query.
                    String url = "https://api.coingecko.com/api/v3/coins/markets?vs_currency="
                            + RTWDB.getInstance(getContext()).getGCKCur().toLowerCase()
                            + "&order=market_cap_desc&per_page=100&page=1&sparkline=true&price_change_percentage=24h";
                    String jsoncont = U.getJSONString(url);
                    JSONArray js = new JSONArray(jsoncont);
                    for (int i = 0; i < js.length(); i++) {
                        JSONObject jt = js.getJSONObject(i);

                        TickerGCK t = new TickerGCK();
                        t.symbol = jt.getString("symbol");
                        t.name = jt.getString("name");
                        // getDouble and getString throw if a field is missing or JSON null, which
                        // ends the loop in the catch. mNew keeps the coins parsed so far, and
                        // onPostExecute still shows them because bRun is true.
                        t.price = jt.getDouble("current_price");
                        t.change24 = jt.getDouble("price_change_percentage_24h");

                        JSONArray jsonArray = jt.getJSONObject("sparkline_in_7d").getJSONArray("price");
                        t.kline = new double[jsonArray.length()];

                        for (int j = 0; j < jsonArray.length(); j++) {
                            t.kline[j] = jsonArray.getDouble(j);
                        }
                        // getCD returns a new ChartData each call and mCD is reassigned, so after
                        // the loop it holds the last coin's chart and timestamp.
                        mCD = getCD(t.kline, mChartTime);
                        t.changeCht = mCD.diff;
                        // Height is width*10/24 and scale is width/160; at 480 px this gives a 200
                        // px tall chart at scale 3.0.
                        t.bmp = MyGraph.getGraphSimple(mGraphWidth, mGraphWidth * 10 / 24 , mGraphWidth * 1.0f / 160.0f, mCD.count, mCD);

                        mNew.add(t);
                    }
                }else { // just chart update
                    // No network access here. The charts are rebuilt from each coin's stored
                    // kline, and nothing is done at all when the chart setting is unchanged.
                    if(bChartTimeCfgChanged) {

                        for (int i = 0; i < mTickCoins.size(); i++) {
                            mCD = getCD(mTickCoins.get(i).kline, mChartTime);
                            mTickCoins.get(i).changeCht = mCD.diff;
                            mTickCoins.get(i).bmp = MyGraph.getGraphSimple(mGraphWidth, mGraphWidth * 10 / 24 , mGraphWidth * 1.0f / 160.0f, mCD.count, mCD);
                        }
                    }
                }
                // The flags are cleared only after the work above has finished. An exception skips
                // these lines, so the next task retries the same change.
                bChartTimeCfgChanged=false;
                bCurrencyCfgChanged=false;
            } catch (Exception e) {
                // The error is reported from the worker thread and logged; the task then still
                // runs onPostExecute as usual.
                U.showNWerrInTh(mCT);
                U.print(e.toString());
            }

            return null;
        }



        @Override
        protected void onProgressUpdate(Void... progress) {
            super.onProgressUpdate(progress);
            mTickAdapter.notifyDataSetChanged();

            if(!getUserVisibleHint())
                asyncDialog.dismiss();
        }


        @Override
        protected void onPostExecute(Void result) {
            asyncDialog.dismiss();
            // A fetch replaces the whole list, so two fetches that overlap don't add up.
            if(bRun) {
                mTickCoins.clear();
                mTickCoins.addAll(mNew);
            }
            mTickAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Takes up to maxCount samples, walking back from the newest and skipping step-1 between them. They
     * go into aF1 from slot 59 downwards, so the newest is in slot 59. For example, 168 gives
     * every 4th sample x 42 = 168 samples, 120 gives 3 x 40 and 72 gives 2 x 36. The default is 48
     * consecutive samples. Index 0 is never read.
     */
    ChartData getCD(double[] d,int ptime){
        ChartData cd=new ChartData( System.currentTimeMillis()/1000);

        // max starts at 0 and min at the largest double, so the first sample always lowers min;
        // count also serves as the stop counter.
        cd.max=0;
        cd.count=0;
        cd.min=Double.MAX_VALUE;
        int slot=0;
        int  maxCount=48,step=1;

        // Only these three exact values change the sampling; any other ptime keeps 48 samples with
        // step 1.
        if(ptime==7*24)  {
            maxCount=42;
            step=4;

        }
        else if(ptime==5*24) {
            maxCount=40;
            step=3;
        }
        else if(ptime==3*24){
            maxCount=36;
            step=2;

        }

        // newest values first, filled from the end of the chart buffer
        for(int i=d.length-1;i>0;i-=step){
            cd.aF1[ChartData.COUNT-1-slot]=d[i];
            slot++;
            if(d[i]>cd.max)cd.max=d[i];
            if(d[i]<cd.min)cd.min=d[i];
            cd.count++;
            // Stops at maxCount even if older samples remain; a shorter array ends the loop first
            // with a smaller count.
            if(cd.count>=maxCount)
                break;
        }

        // This is the percent spread of the sampled window, not a start-to-end change: max 110 and
        // min 100 give (110-100)*100/100 = 10.
        cd.diff= (cd.max-cd.min)*100.0/cd.min;
        return cd;
    }
    class ChartBmp{
        long time=0;
        int ex=0;
        String pair="";
        Bitmap bmp=null;
        ChartData cd=null;
    }

    /**
     * Renders mTickCoins directly; getItem returns null, so row data is always read by index from
     * mTickCoins.
     */
    class TickAdapter extends BaseAdapter {
        DecimalFormat mFmt2=new DecimalFormat("#.##");
        @Override
        public int getCount()  {
            // Read live from mTickCoins, which is why every change to that list on the UI thread
            // is followed by notifyDataSetChanged.
            return mTickCoins.size();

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
            // Rows are recycled: a new view caches its child lookups in a Viewholder stored as its
            // tag, and a reused view takes them back from the tag.
            if (view==null)
            {
                vh=new Viewholder();

                LayoutInflater inflater = (LayoutInflater) mCT.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.tickcoinsfav, null);

                vh.title=view.findViewById(R.id.cointitle);
                vh.tve=(TextView) view.findViewById(R.id.textViewEX);
                vh.tv1=(TextView)view.findViewById(R.id.textView);
                vh.tv2=(TextView)view.findViewById(R.id.textView2);
                vh.tv4=(TextView)view.findViewById(R.id.textView4);
                vh.tv5=(TextView)view.findViewById(R.id.textView5);
                vh.iv2=(ImageView)view.findViewById(R.id.imageView2);
                vh.ivadd=(ImageView)view.findViewById(R.id.imageView6);
                view.setTag(vh);
            }
            else
            {
                vh=(Viewholder) view.getTag();
            }
            if(index==mTickCoins.size() ) {
                vh.ivadd.setVisibility(View.VISIBLE);
                vh.tve.setVisibility(View.GONE);
                vh.tv4.setVisibility(View.GONE);
                vh.tv1.setText("");
                vh.tv2.setText("");
                vh.tv4.setText("");
                vh.tv5.setText("");
                vh.iv2.setImageResource(0);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Without G.PROSub, once RTWDBTick already holds FAV_FREE_MAX_COUNT
                        // entries, a notice with only a cancel button is shown and the popup is
                        // not opened.
                        if(!G.PROSub &&  RTWDBTick.getInstance(mCT).getCount()>=FAV_FREE_MAX_COUNT) {
                            AlertDialog.Builder mDlg = new AlertDialog.Builder(
                                    new ContextThemeWrapper(mCT, R.style.AppTheme));
                            mDlg.setTitle("(^_^;)");
                            mDlg.setMessage(R.string.trial_noti_favchtcnt);
                            mDlg.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            mDlg.show();
                            return;
                        }
                        TickPop tp= new TickPop(mCT);
                        tp.setNoti(new TickPop.OnUpdateListener() {
                            @Override
                            public void OnUpdate(int oldPage, int newPage) {
                               MainActivity.updateFavPage(oldPage, newPage);
                            }
                        });
                        tp.showPopup(0,null,mFavPage);
                    }
                });
                return view;
            }
            // Visibility is reset on every coin row, because a recycled view may still carry the
            // add-row settings.
            vh.ivadd.setVisibility(View.GONE);
            vh.tve.setVisibility(View.VISIBLE);
            vh.tv4.setVisibility(View.VISIBLE);

            // A zero price is shown as "--", with no change text.
            if (mTickCoins.get(index).price == 0 ) {
                vh.tv4.setText("--");
                vh.tv2.setText("");
            } else {
                vh.tv2.setText(G.getTickChangeString(mTickCoins.get(index).change24));
                if(mTickCoins.get(index).change24>=0)
                    vh.tv2.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                else
                    vh.tv2.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                vh.tv4.setText(G.CommFormat(mTickCoins.get(index).price));
            }
            // The rank label is 1-based: index 0 shows as "1) " followed by the upper-cased
            // symbol.
            vh.tve.setText((index+1)+") "+mTickCoins.get(index).symbol.toUpperCase());

            vh.tv1.setText(mTickCoins.get(index).name);
            vh.iv2.setImageBitmap(mTickCoins.get(index).bmp);
            // The "#.##" pattern keeps at most two decimals, so 3.456 becomes "3.46%" and 5.0
            // becomes "5%".
            vh.tv5.setText(mFmt2.format(mTickCoins.get(index).changeCht)+"%");


            return view;
        }

        class Viewholder {
            TextView tve;
            TextView tv1;TextView tv2;
            TextView tv4;TextView tv5;
            ImageView iv2;
            ImageView ivadd;
            View title;
        }

    }

}
