/*
 * Shows a price chart dialog for one exchange pair. showPopup stores the exchange, pair, interval,
 * point count and base price in fields, inflates the views, shows the dialog and then starts a
 * background download through UtilChart.getChart. When the download returns, the task reverses the
 * first count points into arrays, finds the high, low and peak volume, picks a line colour, draws
 * the bitmap with MyGraph and fills in the price, range, title and axis labels. An icon closes
 * this dialog and opens OrderPop for the same exchange and pair; for two exchanges that icon is
 * hidden. The task reads only the fields showPopup set, so they must be written before it starts.
 */
package com.valvinor.realtimewidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valvinor.exchanges.EXUtil;
import com.valvinor.exchanges.GenTxn;
import com.valvinor.global.G;
import com.valvinor.global.U;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

public class ChartPop {
    ArrayList<Market> mList = new ArrayList<>();
    static DecimalFormat dfprc10 = new DecimalFormat("+##0.00;-##0.00");
    static DecimalFormat dfprcper = new DecimalFormat("##.##");
    /**
     * Grouped integer part with up to nine decimals, so 1234.5 prints as "1,234.5".
     */
    static DecimalFormat dfprc = new DecimalFormat("###,###,###,###,###,###.#########");
    Context mCT;
    AlertDialog mDLG;

    public ChartPop(Context context) {
        mCT = context;
    }

    int mInterval;
    int mCount;
    //顯示popup
    public void showPopup(int ex,String pair,int interval,int count,double base) {
        mEX=ex;
        mPair=pair;
        mBase=base;
        mInterval=interval;
        mCount=count;

        View layout = ((LayoutInflater) mCT.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.chartpop, null);

        mIV=(ImageView) layout.findViewById(R.id.imageView12);
        tvtitle=(TextView) layout.findViewById(R.id.textViewC);
        mPrc = (TextView)layout.findViewById(R.id.textView11);
        mPrc.setText("\nUpdating...");
        mSupp = (TextView)layout.findViewById(R.id.textView12);
        mSupp.setText("");

        mTvYT=(TextView) layout.findViewById(R.id.tvY1);
        mTvYM=(TextView) layout.findViewById(R.id.tvY2);
        mTvYV=(TextView) layout.findViewById(R.id.tvY3);
        mTvYB=(TextView) layout.findViewById(R.id.tvY4);
        mTvX1=(TextView) layout.findViewById(R.id.tvX1);
        mTvX2=(TextView) layout.findViewById(R.id.tvX2);
        mTvX3=(TextView) layout.findViewById(R.id.tvX3);
        mTvX4=(TextView) layout.findViewById(R.id.tvX4);
        mTvX5=(TextView) layout.findViewById(R.id.tvX5);

        mDLG = new AlertDialog.Builder(new ContextThemeWrapper(mCT, R.style.AppTheme))
                .setView(layout)
                .create();
        mDLG.show();
        // Dismisses the chart before the order popup opens, so only one dialog is shown at a time.
        layout.findViewById(R.id.imageView13).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDLG.dismiss();
                new OrderPop(mCT).showPopup(mEX,mPair);
            }
        });
        // CC and MKC have no order popup
        if(mEX==G.EXID_CC || mEX==G.EXID_MKC) {
            layout.findViewById(R.id.imageView13).setVisibility(View.INVISIBLE);
        }

        new HttpAsyncTaskChart().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Multiplies interval by count and splits the total into days, hours and minutes, treating it
     * as seconds. For example, 3600 by 30 gives 108000, which is one day and six hours, so the
     * result is "1Day 6Hour". Leftover seconds are dropped, and a total under one minute gives "".
     */
    String getDurStr(int itv,int count) {
        itv=itv*count;
        String s="";
        int day=itv/86400;
        int hour=(itv%86400)/3600;
        int min=(itv%3600)/60;
        if(day>0) {
            s=day+"Day ";
        }
        if(hour>0) {
            s=s+hour+"Hour";
        }
        if(min>0) {
            s=s+min+"Min";
        }
        return s;
    }
    int mEX;
    String mPair;
    TextView mTvYB,mTvYM,mTvYT,mTvYV,mTvX1,mTvX2,mTvX3,mTvX4,mTvX5;
    ImageView mIV;
    TextView mPrc,mSupp;
    TextView tvtitle;
    double mBase;

    private class HttpAsyncTaskChart extends AsyncTask<Void, Void, Void> {
        ArrayList<GenTxn> mCht=null;
        @Override
        protected Void doInBackground(Void... jsons) {
            try {
                mCht=UtilChart.getChart(mCT,mEX,mPair,mInterval);
            } catch(Exception e) {
                U.print("ERROR Chart"+mPair,e);
                mCht=null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            int count=mCount;
            if(mCht==null) {
                mPrc.setText("ERROR");
                return;
            }
            // count points are drawn, so mCht must hold at least count entries; the X labels below
            // read up to index mCount-1, the oldest point drawn.
            double p[]=new double[count];
            double v[]=new double[count];
            // Double.MIN_VALUE is the smallest positive double, so h and maxv start just above
            // zero rather than at the most negative value.
            double h=Double.MIN_VALUE;
            double l= Double.MAX_VALUE;
            double maxv=Double.MIN_VALUE;

            for(int ii=0;ii<count;ii++) {
                // mCht.get(0) is treated as the latest point: it supplies the shown price and the
                // right-most X label. Writing it to index count-1 therefore stores the arrays
                // oldest first.
                int i = count - 1 - ii;
                p[i] = mCht.get(ii).mPrice;
                v[i] = mCht.get(ii).mVol;
                if (p[i] > h) {
                    h = p[i];
                }
                if (p[i] < l) {
                    l = p[i];
                }
                if(v[i] >maxv) {
                    maxv=v[i];
                }
            }
            // With no base (0), red when the latest price is below the oldest drawn one; otherwise
            // red when the latest price is below the base or the base is negative, else green. For
            // example, with base 0, oldest 100 and latest 90 it is red, while latest 110 falls
            // through to green.
            int color;
            if(mBase==0 && mCht.get(0).mPrice < mCht.get(count-1).mPrice) {
                color = 0xFFCC0000;
            } else {
                if (mCht.get(0).mPrice < mBase||mBase<0) {
                    color = 0xFFCC0000;
                } else {
                    color = 0xFF669900;
                }
            }
            float density = mCT.getResources().getDisplayMetrics().density;
            // The cast applies to density alone, before multiplying: a density of 2.75 becomes 2,
            // giving a 1000 by 600 pixel bitmap.
            Bitmap bm = MyGraph.getGraphFill(color, (int) density * 250*2,(int) density * 150*2,     density,     p,v,         0);
            mIV.setScaleType(ImageView.ScaleType.FIT_XY);
            mIV.setImageBitmap(bm);
            if(mBase>0) {
                mPrc.setText(dfprc.format(mCht.get(0).mPrice) + " (Base:" + dfprc.format(mBase) + ")");
            } else {
                mPrc.setText(dfprc.format(mCht.get(0).mPrice));
            }
            String hh=dfprc.format(h);
            String ll=dfprc.format(l);
            String suppstr;
                // The range is a percentage of the low: a high of 110 and a low of 100 give "10%".
                suppstr="High:"+hh+", Low:"+ll+" ("+ dfprcper.format((h-l)*100/l)+"%)";
                tvtitle.setText(G.getEXNick(mEX,mPair)+")"+EXUtil.getDispName(mEX,mPair)+" ("+getDurStr(mInterval,mCount)+", "+ dfprcper.format((h-l)*100/l)+"%)");
            mSupp.setText(suppstr);

            mTvYT.setText(dfprc.format(h));
            // The middle Y label is the midpoint of the high and the low.
            mTvYM.setText(dfprc.format((h+l)/2));
            mTvYB.setText(dfprc.format(l));
            mTvYV.setText("Max Vol."+":"+dfprcper.format(maxv));

            SimpleDateFormat sdf;
            // Intervals shorter than G.CHART_1H label the axis with the clock time; longer ones
            // use the day of the month and the hour.
            if(mInterval<G.CHART_1H) {
                sdf=new SimpleDateFormat("HH:mm");
            } else {
                sdf=new SimpleDateFormat("dd'd'HH'h'");
            }
            // Subtracting mTime%mInterval rounds each time down to the start of its interval
            // before it is converted to milliseconds: a time of 1000 with an interval of 300
            // becomes 900, which is 900000 ms.
            mTvX5.setText(timeToString(sdf.toPattern(),1000L*(mCht.get(0).mTime-mCht.get(0).mTime%mInterval)));

            // The labels sit at quarter points of the drawn range: with a count of 100 they read
            // indexes 25, 50, 75 and 99.
            mTvX4.setText(timeToString(sdf.toPattern(),1000L*(mCht.get(mCount/4).mTime-mCht.get(mCount/4).mTime%mInterval)));
            mTvX3.setText(timeToString(sdf.toPattern(),1000L*(mCht.get(mCount/2).mTime-mCht.get(mCount/2).mTime%mInterval)));
            mTvX2.setText(timeToString(sdf.toPattern(),1000L*(mCht.get(mCount*3/4).mTime-mCht.get(mCount*3/4).mTime%mInterval)));
            mTvX1.setText(timeToString(sdf.toPattern(),1000L*(mCht.get(mCount-1).mTime-mCht.get(mCount-1).mTime%mInterval)));

        }
    }

    /**
     * Builds a new formatter on each call and formats the millisecond time in the device's default
     * time zone.
     */
    private static String timeToString(String style,long time) {
        SimpleDateFormat sdf = new SimpleDateFormat (style);
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(time);
    }
}
