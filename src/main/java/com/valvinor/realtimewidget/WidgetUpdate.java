/*
 * Refreshes one home-screen widget: update decides whether a refresh is due, sizes the widget,
 * then starts a background task that fetches chart data for the configured exchange and pair. The
 * task stores its result in the shared fields mCD and mbTimeOut, and postProc reads them on the
 * main thread to format labels, draw the graph and save the latest values. Without the pro check,
 * too many widgets or an unsupported interval switch the fetch to a single ticker price and
 * replace the percentage label with an error text.
 */
package com.valvinor.realtimewidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.valvinor.exchanges.ChartData;
import com.valvinor.global.G;
import com.valvinor.global.U;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class WidgetUpdate {


	Context mCT;
	WidgetConfig mWC;

	ChartData mCD;
	long mCurTime;

	float mDensity;
	int mWidgetW;
	int mWidgetH;
	/**
	 * Codes stored in mFakeErr; postProc matches them to choose the error text.
	 */
	int ERR_TOOMANY = 100;
	int ERR_INTERVAL = 101;

	

	public WidgetUpdate(Context context, WidgetConfig wc) {

		mCT = context;
		mWC = wc;

	}

	/**
	 * Copied from the database on each update; 0 shows the time, 1 shows min and max, and any
	 * other value moves a short time into the percentage slot.
	 */
	private int mGlobalBtmLine = 0;
	private int mDelay = 0;

	// fake error
	private int mFakeErr = 0;

	boolean mbTrdExist = true;
	boolean mbTimeOut = false;

	public void update(int delay) {


		if(!UtilAds.proExist(mCT)) {
			
			if(RTWDB .getInstance(mCT).getRowCount() > 4) {
				mFakeErr = ERR_TOOMANY;
				
			}
			
			else if (!isSupported(mWC.getInterval())) {
				
					mFakeErr = ERR_INTERVAL;
			
			}

			// When both limits are exceeded, the shared item count is lowered to 15 before this
			// refresh reads it.
			if( UtilAds.getLastProTimeDiff (mCT) >  10800 &&  RTWDB.getInstance(mCT).getItemCount() > 25) {
				
					 	RTWDB.getInstance(mCT).setItemCount(15);
				
			}
			
		}
		
		
		mDensity = mCT.getResources().getDisplayMetrics().density;

		mWidgetW = (int) (250 * mDensity);
		mWidgetH = (int) (110 * mDensity);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			Bundle options = AppWidgetManager.getInstance(mCT)
					.getAppWidgetOptions(mWC.getWid());
			// Size is 1.2 times density times the reported maximum in dp; for example density 2
			// and max width 300 give 720 px.
			mWidgetW = (int) (1.2f * mDensity * options
					.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH));
			mWidgetH = (int) (1.2f * mDensity * options
					.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT));

			// Options without size values yield 0, so the 250 by 110 dp default is restored.
			if (mWidgetW == 0 || mWidgetH == 0) {
				mWidgetW = (int) (250 * mDensity);
				mWidgetH = (int) (110 * mDensity);
			}

		}

		mGlobalBtmLine = RTWDB.getInstance(mCT).getBtmLine();

		mbTimeOut = false;

		mbTrdExist = true;

		mDelay = delay;

		mCurTime = System.currentTimeMillis()/1000;
		
		// A refresh is skipped only when the current and last times fall in the same interval
		// bucket and fewer than 3 seconds have passed. With interval 300 and last time 1000, time
		// 1002 is skipped (both buckets are 3), but 1200 refreshes (bucket 4).
		if (mCurTime / mWC.getInterval() == mWC.getLastTime() / mWC.getInterval()&&( mCurTime - mWC.getLastTime() ) < 3) {

			U.print("@@@ No UPDATE: mCurTime:" + mCurTime
					+ " LastTime:" + mWC.getLastTime() + "Interval:"
					+ mWC.getInterval());
			return;
		}
		U.print("@@@ UPDATE: mCurTime:" + mCurTime
				+ " LastTime:" + mWC.getLastTime() + "Interval:"
				+ mWC.getInterval());

		// The thread pool executor lets tasks for several widgets run at the same time.
		new HttpAsyncTaskGEN(mWC).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

	}

	private class HttpAsyncTaskGEN extends AsyncTask<String, Void, String> {

		boolean bSupported = true;

		HttpAsyncTaskGEN(WidgetConfig wc) {
			// Reassigns the outer mWC, so postProc uses the same config.
			mWC = wc;

			bSupported = G.isSupportedEx(mWC.getEX());
		}

		@Override
		protected String doInBackground(String... urls) {

			if (!bSupported) {
				return "Not Supported";
			}
			
			
			// A per-widget count of 0 falls back to the global item count.
			int itemCount = mWC.getCount() ==0? RTWDB.getInstance(mCT).getItemCount():mWC.getCount();

			// A temporary view is shown while the delayed fetch runs.
			AppWidgetManager.getInstance(mCT).updateAppWidget(
					mWC.getWid(),
					U.buildRemoteTmpView(
							mCT,
							mWC.getTitle(),
							U.getDurStr(mWC.getInterval(), itemCount), mWC.getWid()));
			try {

				Thread.sleep(mDelay);

				// In error mode only one price is fetched, wrapped as a one-point chart at
				// mCurTime.
				if (mFakeErr != 0) {
					double p = UtilTick.getTicker(mCT, mWC.getEX(),
							mWC.getPair()).price;
					
					mCD = new ChartData(mCurTime, p);
				} else {

					mCD = UtilChart.getQuickChart(mCT, mWC.getEX(),
							mWC.getPair(), mWC.getInterval(), RTWDB.getInstance(mCT).isFill());

				}

			} catch (Exception e) {
				U.print(
						"^^^^^^^^^^^^^^^^^^^^EX^^^^^^^^^^^^^^^^^^^"
								+ mWC.getEX() + " "
								+ G.getEXName(mWC.getEX()), e);

				// Any failure marks a timeout, so postProc shows the network-failure view.
				mbTimeOut = true;

			}

			// The return value is unused; onPostExecute relies on bSupported and the outer fields.
			return null;
		}

		@Override
		protected void onPostExecute(String ticker) {
			postProc(bSupported);
		}
	}

	private void postProc(boolean bSupported) {

		if (!bSupported) {
			AppWidgetManager.getInstance(mCT).updateAppWidget(mWC.getWid(),
					U.buildRemoteNAExView(mCT, mWC.getTitle(), mWC.getWid()));
		} else {

			
			int itemCount = mWC.getCount() ==0? RTWDB.getInstance(mCT).getItemCount():mWC.getCount();
			
			if (mbTimeOut || mCD == null) {
				// time out
				AppWidgetManager.getInstance(mCT).updateAppWidget(
						mWC.getWid(),
						U.buildRemoteNWfailView(mCT,
								mWC.getTitle(), mWC.getWid()));
				return;
			}
			
			
			// Min, max and diff are computed over itemCount points before any label reads them.
			mCD.updateMinMax(itemCount);

			// adjust the precision
			DecimalFormat f_dec = new DecimalFormat("#.##");
			DecimalFormat f_dec_min;
			DecimalFormat f_dec_last;
			// Precision depends on the first value: 25000 gives grouped integers, 50 gives two
			// decimals, 0.05 gives up to eight.
			if (mCD.aF1[0] > 1000) {
				f_dec_min = new DecimalFormat("#.##");

				f_dec_last = new DecimalFormat("###,###,###,###");

			} else {
				if (mCD.aF1[0] > 10) {
					f_dec_min = new DecimalFormat("#.##");
					f_dec_last = new DecimalFormat("###,###.##");
				} else {
					f_dec_min = new DecimalFormat("#.######");
					f_dec_last = new DecimalFormat("#.########");

				}


			}

			String tLine;

			
			
			
			
			double scaleFactor = RTWDB.getInstance(mCT).getChartScale();

			String m4p;
			
			if ( mGlobalBtmLine == 0) {

				
				 
				SimpleDateFormat dateFormatter = new SimpleDateFormat(
						"HH:mm:ss");
				dateFormatter.setTimeZone(TimeZone.getDefault());

				// The label shows the larger of scale times 100 and diff; scale 0.05 and diff 3.2
				// give "5% ".
				if(scaleFactor *100 > mCD.diff)
					m4p = f_dec.format(scaleFactor*100) + "%"+" ";
				else
				m4p = f_dec.format(mCD.diff) + "%"+" ";
		
				
				tLine = dateFormatter.format(new Date(mCurTime * 1000));
		
			} else if ( mGlobalBtmLine == 1) {

				if(scaleFactor *100 > mCD.diff)
					m4p = f_dec.format(scaleFactor*100) + "%"+" ";
				else
				m4p = f_dec.format(mCD.diff) + "%"+" ";

					tLine = f_dec_min.format(mCD.min) + ", "
							+ f_dec_min.format(mCD.max);


			} else {

				SimpleDateFormat dateFormatter = new SimpleDateFormat(
						"HH:mm");
				m4p = dateFormatter.format(new Date(mCurTime * 1000));
				tLine =" "+ f_dec_min.format(mCD.min)
							+ ", " + f_dec_min.format(mCD.max);
				
			}

		

			String uLine2 = f_dec_last.format(mCD.getLast());
			// For MKC, values above 1e9 are shown in millions, so 2.5e9 becomes "2,500M".
			if (mWC.getEX() == G.EXID_MKC) {
				if (mCD.getLast() > 1e9) {
					uLine2 = f_dec_last.format(mCD.getLast() / 1e6) + "M";
				}
			}

			// Error text replaces the percentage label but the chart is still drawn.
			if (mFakeErr == this.ERR_TOOMANY) {
				m4p = "\n"+"Too many widgets";
			} else if (mFakeErr == this.ERR_INTERVAL) {
				m4p = "\n"+"Invalid Interval";

			}
			
			
			AppWidgetManager.getInstance(mCT).updateAppWidget(
					mWC.getWid(),
					U.buildRemoteView(
							mCT,
							mWC.getTitle(),
							uLine2,
							m4p,
							tLine,
							mWC.getWid(),
							MyGraph.getGraphVol(mWidgetW, mWidgetH, mDensity, scaleFactor,
									itemCount, mCD, RTWDB.getInstance(mCT)
											.isFill(),(RTWDB.getInstance(mCT)
											.getBGcolor() & 0x00ffffff) > 0)));

			// Saves last, max, min and the refresh time for this widget.
			RTWDB.getInstance(mCT).updateLastVal(mWC.getWid(), mCD.getLast(),
					mCD.max, mCD.min, mCurTime);

		}

	}

	/**
	 * Accepts only these intervals, in the same units as mCurTime: 5, 15 and 30 minutes, 1 and 4
	 * hours, and 1 day.
	 */
	boolean isSupported(int interval) {

		return ((interval == 300) || (interval == 900) || (interval == 1800)
				|| (interval == 3600) || (interval == 4 * 3600) || (interval == 24 * 3600));

	}

}
