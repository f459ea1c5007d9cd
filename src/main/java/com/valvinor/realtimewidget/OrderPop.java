/*
 * Shows a live order book for one exchange and pair in a dialog and refreshes it about every five
 * seconds until the dialog closes. showPopup builds the dialog and starts a chain of
 * HttpAsyncTaskOrder tasks. Each task fetches a book into mOB in the background, then on the UI
 * thread refreshes the grid and the gap line and starts the next task. mbRun and the dialog each
 * task captured decide whether the chain goes on, so closing or reopening the popup ends an old
 * chain. GridAdapter compares mOB with mOBold to fade a highlight onto cells whose value changed.
 */
package com.valvinor.realtimewidget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valvinor.exchanges.EXUtil;
import com.valvinor.exchanges.OrderBook;
import com.valvinor.global.G;
import com.valvinor.global.U;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class OrderPop {

	Context mCT;
	int	ORDER_DEPTH=UtilOrder.ORDER_DEPTH;
	int mEX;
	String mPair;
	AlertDialog mDLG;
	TextView mBtm;
	int mAutoPopMode=1;
	private SharedPreferences mPrefs;
	private SharedPreferences.Editor mSe;
	public static final String AUTOPOP="AutoPop";
	/**
	 * Lets the first task of a newly shown popup fetch without waiting; showPopup sets it and that
	 * task clears it.
	 */
	boolean mbFirst=true;
    Switch mSW;
    boolean mbFromCfg=false;
    /**
     * Cleared by closing, dismissing, cancelling or a failed fetch; a running chain checks it
     * after its wait and before scheduling the next task.
     */
    boolean mbRun=true;

    /**
     * mOB is the book on screen; mOBold is the one it is compared with for change highlights,
     * taken over by the grid's last cell on each redraw.
     */
    OrderBook mOB=new OrderBook(ORDER_DEPTH);
    OrderBook mOBold=new OrderBook(ORDER_DEPTH);

    GridAdapter mGridAdapter=new GridAdapter();

    /**
     * ARGB colours in start/end pairs: each start (alpha 0x50) fades to its end (alpha 0x10),
     * black for prices, red for sell volumes, green for buy volumes.
     */
    static final int BS=0x50000000;
    static final int BE=0x10000000;
	static final int RS=0x50CC0000;
	static final int RE=0x10CC0000;
	static final int GS=0x50669900;
	static final int GE=0x10669900;

	/**
	 * Highlight fade length in milliseconds, passed to TransitionDrawable.startTransition.
	 */
	static final int ANITIME=400;

	/**
	 * Two-layer inputs for TransitionDrawable, start colour first, so a changed cell fades from
	 * the stronger tint to the weaker one.
	 */
	ColorDrawable[] mColB={new ColorDrawable(BS),new ColorDrawable(BE)};
	ColorDrawable[] mColR={new ColorDrawable(RS),new ColorDrawable(RE)};
	ColorDrawable[] mColG={new ColorDrawable(GS),new ColorDrawable(GE)};

	public OrderPop(Context context) {
		mCT=context;
		mPrefs= PreferenceManager.getDefaultSharedPreferences(context);
		mAutoPopMode=mPrefs.getInt(AUTOPOP,1);
		mSe=mPrefs.edit();
	}
	public void closePop(){
		mbRun=false;
		// MKC never builds a dialog in showPopup, so there is nothing to dismiss.
		if(mEX==G.EXID_MKC)return;
		mDLG.dismiss();
	}
	public void showPopup(int ex,String p){
		showPopup(ex,p,false);
	}

	public void showPopup(int ex,String p,boolean bf){
        U.print("show Popup:"+ex+" "+p);

        // Reset on each showing so the new chain's first fetch runs at once.
        mbFirst=true;
        mbFromCfg=bf;
		mbRun=true;
		mEX=ex;mPair=p;
        // MKC only records the exchange and pair and shows nothing.
        if(mEX==G.EXID_MKC)return;
        LayoutInflater inflater = (LayoutInflater)mCT.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View pv=inflater.inflate(R.layout.orderpop, null);
		GridView grd=pv.findViewById(R.id.grd);
		grd.setAdapter(mGridAdapter);
		TextView tv=(TextView) pv.findViewById(R.id.textView4);
		tv.setText(G.getEXNick(ex,mPair)+") "+ EXUtil.getDispName(ex,p));
		mBtm=(TextView) pv.findViewById(R.id.textView12);
		AlertDialog.Builder dlgbldr =new AlertDialog.Builder(new ContextThemeWrapper(mCT, R.style.AppTheme));
		mDLG = dlgbldr.setView(pv).create();
		mDLG.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				mbRun=false;}});
		mDLG.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				mbRun=false;}});
		pv.findViewById(R.id.imageButtonX).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mbRun=false;
				mDLG.dismiss();
			}
		});
        mSW=(Switch) pv.findViewById(R.id.switch2);
        if(mbFromCfg) {
            mSW.setVisibility(View.INVISIBLE);
        }else{
            mSW.setVisibility(View.INVISIBLE);
        }

		mDLG.show();
		// Must follow the assignment of mDLG, because the new task captures mDLG as the dialog it
		// belongs to.
		updateOrderBook();
	}

	void updateOrderBook(){
		U.print("order real update:"+mPair);
        new HttpAsyncTaskOrder(mEX,mPair).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

	static DecimalFormat dfprc=new DecimalFormat("###,##0.00");
	static DecimalFormat dfprc10=new DecimalFormat("##0.000");
	static DecimalFormat dfprc1=new DecimalFormat("#0.00000");
	static DecimalFormat dfprc0=new DecimalFormat("0.00000000");
	static DecimalFormat dfprcv=new DecimalFormat("###,###,##0.000");
	/**
	 * Price formatting by magnitude: 12.3456 gives "12.346", 1.5 gives "1.50000", 0.5 gives
	 * "0.50000000"; values of 10000 or more use G.df10000.
	 */
	private String getNumFmtp(double pr){
		if(pr>=10000)return G.df10000.format(pr);
		if(pr>=100)return dfprc.format(pr);
		else if(pr>=10)return dfprc10.format(pr);
		else if(pr>=1)return dfprc1.format(pr);
		else return dfprc0.format(pr);
	}

	/**
	 * Volume formatting: below 1000 it keeps three decimals with grouping, so 12.5 gives "12.500";
	 * 1000 and above use G.df10000.
	 */
	private String getNumFmt(double pr){
		if(pr>=1000)return G.df10000.format(pr);
		else return dfprcv.format(pr);
	}
	/**
	 * Each instance fetches once and, while its popup stays open, starts its successor from
	 * onPostExecute, so a chain has at most one fetch in flight.
	 */
	private class HttpAsyncTaskOrder extends AsyncTask<Void, Void, Void> {
		int mEx=0;
		String mP;
		int mThre=5;
		// The popup this fetch chain belongs to; a chain of a popup closed and reopened ends.
		AlertDialog mOwn=mDLG;
		HttpAsyncTaskOrder(int ex,String p){mEx=ex;mP=p;}

		@Override
		protected Void doInBackground(Void... voids) {
			try {
				// Only the first fetch skips the wait; later ones sleep mThre seconds (5000 ms). A fetch
				// of a closed popup leaves the first fetch to the popup shown now.
				if(mbFirst&&mOwn==mDLG)mbFirst=false;else
				Thread.sleep(mThre*1000);
				// A close during the wait ends the chain here without fetching; onPostExecute
				// still runs and redraws with the current mOB.
				if(!mbRun||mOwn!=mDLG){return null;}

				mOB = UtilOrder.getOrder(mEx, mP);

			} catch (Exception e) {
				// A fetch failure reports a network error, stops the chain and closes the popup;
				// with mbRun false, onPostExecute schedules no further task.
				U.showNWerrInTh(mCT);
				U.print(e.toString(),e);
				mbRun=false;
				mDLG.dismiss();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void nada) {
			mGridAdapter.notifyDataSetChanged();
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
			sdf.setTimeZone(TimeZone.getDefault());
			// Gap between index 0 of each side as a percent of the buy price: sell 101 and buy 100
			// give 100*1/100, shown as "1.000%", then the local time and the refresh interval.
			mBtm.setText("Gap:"+dfprc10.format(100*(mOB.mSellPrc[0]-mOB.mBuyPrc[0])/mOB.mBuyPrc[0])+"% "+sdf.format(System.currentTimeMillis())+"("+mThre+"s refresh)");
			// Only the chain of the popup still shown continues; a task whose dialog was replaced
			// stops here.
			if(mbRun&&mOwn==mDLG)new HttpAsyncTaskOrder(mEX,mPair).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	class GridAdapter extends BaseAdapter {

		class Viewholder{
			TextView tv1;
		}

		@Override
		public int getCount() {
			// Two sides of ORDER_DEPTH rows with three cells per row: sell rows first, then buy
			// rows.
			return ORDER_DEPTH*2*3;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public String getItem(int i) {
			return  ""+i;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup viewGroup) {
			Viewholder holder;
			View view;
            if(convertView==null){
                holder=new Viewholder();
				LayoutInflater inflater = (LayoutInflater)mCT.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view=inflater.inflate(R.layout.ordtxt, null);
				holder.tv1=(TextView) view.findViewById(R.id.textView);
                view.setTag(holder);
            }else{
                view=convertView;
				holder=(Viewholder) view.getTag();
            }

			holder.tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
			// The case labels cover cells 0 to 41. Sell rows hold a blank, the price and the
			// volume; buy rows hold the volume, the price and a blank.
			switch(i){
				// last cell: remember the current book for the next change highlight
				case 41:mOBold=mOB;
				// Case 41 has no break, so after taking over mOB it also falls into this
				// blank-cell branch.
				case 0: case 3: case 6: case 9: case 12: case 15: case 18:
					case 23: case 26: case 29: case 32: case 35: case 38:
					holder.tv1.setText("");
					holder.tv1.setBackgroundColor(0);
					break;
				case 1: case 4: case 7: case 10: case 13: case 16: case 19:
					// ORDER_DEPTH-1-i/3 reverses the sell side so index 0 lands on the last sell
					// row, next to the buy side; with a depth of 7, cell 1 reads index 6 and cell
					// 19 reads index 0. A changed value gets a fresh fade, an unchanged one the
					// end colour.
					if(mOBold.mSellPrc[ORDER_DEPTH-1-i/3]!=mOB.mSellPrc[ORDER_DEPTH-1-i/3]){
						// setBackground needs API 16; older systems get the end colour without a
						// fade.
						if(android.os.Build.VERSION.SDK_INT>= Build.VERSION_CODES.JELLY_BEAN){
							TransitionDrawable drawable=new TransitionDrawable(mColB);
							drawable.setCrossFadeEnabled(true);
							holder.tv1.setBackground(drawable);
							drawable.startTransition(ANITIME);
						}else {
							holder.tv1.setBackgroundColor(BE);
						}
					}else{
						holder.tv1.setBackgroundColor(BE);
					}
					holder.tv1.setText(getNumFmtp(mOB.mSellPrc[ORDER_DEPTH-1-i/3]));
					holder.tv1.setTextColor(mCT.getResources().getColor(android.R.color.primary_text_light));
					break;
				case 2: case 5: case 8: case 11: case 14: case 17: case 20:
					if(mOBold.mSellVol[ORDER_DEPTH-1-i/3]!=mOB.mSellVol[ORDER_DEPTH-1-i/3]) {
						if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							TransitionDrawable drawable = new TransitionDrawable(mColR);
							drawable.setCrossFadeEnabled(true);
							holder.tv1.setBackground(drawable);
							drawable.startTransition(ANITIME);
						}else {
							holder.tv1.setBackgroundColor(RE);
						}
					}else{
						holder.tv1.setBackgroundColor(RE);
					}
					holder.tv1.setText(getNumFmt(mOB.mSellVol[ORDER_DEPTH-1-i/3]));
					holder.tv1.setTextColor(mCT.getResources().getColor(android.R.color.holo_red_dark));
					break;
				case 21: case 24: case 27: case 30: case 33: case 36: case 39://Vol
					// Buy rows start at cell ORDER_DEPTH*3, so (i-ORDER_DEPTH*3)/3 counts down
					// from the top of the buy side: with a depth of 7, cell 21 reads index 0 and
					// cell 39 index 6.
					if(mOBold.mBuyVol[(i-ORDER_DEPTH*3)/3]!=mOB.mBuyVol[(i-ORDER_DEPTH*3)/3]) {
						if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							TransitionDrawable drawable = new TransitionDrawable(mColG);
							drawable.setCrossFadeEnabled(true);
							holder.tv1.setBackground(drawable);
							drawable.startTransition(ANITIME);
						}else{
							holder.tv1.setBackgroundColor(GE);
						}
					}else {
						holder.tv1.setBackgroundColor(GE);
					}
						holder.tv1.setText(getNumFmt(mOB.mBuyVol[(i-ORDER_DEPTH*3)/3]));
						holder.tv1.setTextColor(mCT.getResources().getColor(android.R.color.holo_green_dark));
					break;

				case 22: case 25: case 28: case 31: case 34: case 37: case 40://Prc
					if(mOBold.mBuyPrc[(i-ORDER_DEPTH*3)/3]!=mOB.mBuyPrc[(i-ORDER_DEPTH*3)/3]) {
						if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							TransitionDrawable drawable = new TransitionDrawable(mColB);
							drawable.setCrossFadeEnabled(true);
							holder.tv1.setBackground(drawable);
							drawable.startTransition(ANITIME);
						}else {
							holder.tv1.setBackgroundColor(BE);
						}
					}else {
						holder.tv1.setBackgroundColor(BE);
					}
					holder.tv1.setText(getNumFmtp(mOB.mBuyPrc[(i-ORDER_DEPTH*3)/3]));
					holder.tv1.setTextColor(mCT.getResources().getColor(android.R.color.primary_text_light));

					break;
            }
			return view;
		}
	}

}
