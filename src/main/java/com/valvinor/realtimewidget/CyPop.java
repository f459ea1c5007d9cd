/*
 * Shows a dialog for adding a currency entry: a source coin and one target pair, saved through
 * RTWDBCy as a base row or, when a CyConfig parent is given, as its child. showPopup builds the
 * main dialog. Picking a coin, or taking the parent's coin, starts HttpAsyncTaskCCDetail, which
 * fills mToLst with that coin's supported target pairs. The second text view opens a list dialog
 * that mCCAdapterTo draws from the same mToLst, and tapping a row stores mExchange and mPair. OK
 * writes a row only when both are set, then reports the new id to the OnUpdateListener.
 */
package com.valvinor.realtimewidget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valvinor.global.G;
import com.valvinor.global.U;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CyPop {
    Context mCT;
    ImageView mImgView1;
    TextView  mTxtView1;
    TextView  mTxtView2;
    AlertDialog mDLG;
    OnUpdateListener mNoti = null;
    /**
     * -1 means no target exchange, and the OK handler refuses to save while it is negative;
     * showPopup sets it to CC and a row tap overwrites it.
     */
    int mExchange = -1;
    /**
     * Target pair copied from the tapped row, already carrying the "~coinid" suffix; while null,
     * OK saves nothing.
     */
    String mPair = null;
    /**
     * Coin whose details should fill the target list; each detail task compares its own id with
     * this in onPostExecute, so only the latest pick is shown.
     */
    int mCCCurCoinID = -1;
    String mSym;
    /**
     * Targets drawn by mCCAdapterTo; only UI-thread code (onPreExecute, onPostExecute,
     * addStaticPairKRW) changes it, never doInBackground.
     */
    ArrayList<ExPair> mToLst = new ArrayList<>();

    CCCoinAdapterTo mCCAdapterTo = new CCCoinAdapterTo();
    /**
     * The target list dialog most recently opened; a row tap dismisses it.
     */
    AlertDialog mDLGCommon;

    /**
     * One selectable target: exchange id, pair string, and imgidx, the index used to pick the
     * row's MainActivity.CY_FLAG image.
     */
    class ExPair {
        int ex;
        String pair;
        int imgidx;
        ExPair(int _ex, String _pair, int _imgidx) {
            ex = _ex;
            pair = _pair;
            imgidx = _imgidx;
        }
    }

    /**
     * Returns the index in MainActivity.CY_BASE of the pair's third "~"-separated field, or -1;
     * the match is exact and case-sensitive. For "a~b~X" it looks for "X". A pair with fewer than
     * three fields throws ArrayIndexOutOfBoundsException, and onPostExecute does not catch it.
     */
    int checkCySupport(String pair) {
        int imgidx = -1;
        String[] full = pair.split("~");
        String sym = full[2];
        for(int i=0;i< MainActivity.CY_BASE.length;i++) {
            if (sym.equals(MainActivity.CY_BASE[i])) {
                imgidx = i;
                break;
            }
        }
        return imgidx;
    }

    public CyPop(Context ct) {
        this.mCT = ct;
    }

    public  void setNoti(OnUpdateListener noti)
    {
        this.mNoti = noti;
    }

    /**
     * Each call inflates a new cypop view and rebinds the view fields. With a parent the coin is
     * fixed and the source view gets no click listener; without one, tapping the source view opens
     * CoinListPopup.
     */
    public void showPopup(final CyConfig parent)
    {
        U.print("showPopup parent:" + parent);
        // Every call starts from CC, the same exchange id the detail task gives to its pairs.
        mExchange = G.EXID_CC; //default

        LayoutInflater inflater = (LayoutInflater) mCT.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popup = inflater.inflate(R.layout.cypop, null);
        mImgView1 = (ImageView)popup.findViewById(R.id.imageView1);
        TextView txtTitle1 = (TextView) popup.findViewById(R.id.textViewTitle);
        mTxtView1 = (TextView)popup.findViewById(R.id.textView1);
        mTxtView2 = (TextView)popup.findViewById(R.id.textView2);

        if (parent != null) {

            txtTitle1.setText(R.string.cy_add);

            mCCCurCoinID = parent.mCoinID;
            // The shown symbol comes from the parent's exchange and pair through G.getFromString,
            // not from the coin id.
            mSym = G.getFromString(parent.mExID, parent.mPair);
            mTxtView1.setText(mSym);
            mTxtView2.setText("---");
            mTxtView2.setBackgroundResource(R.color.colorLightGrey);

            // Starting the task runs its onPreExecute right away, which empties mToLst, so the
            // list never shows another coin's targets while loading.
            new HttpAsyncTaskCCDetail(mCCCurCoinID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            UtilCC.setImageFromID(mCT, mImgView1, mCCCurCoinID);
        }
        else {

            txtTitle1.setText(R.string.cy_add_base);
            mTxtView1.setText("---");
            mTxtView1.setBackgroundResource(R.color.colorLightGrey);
            mTxtView2.setText("---");
            mTxtView2.setBackgroundResource(R.color.colorLightGrey);

            mTxtView1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new CoinListPopup(mCT, new CoinListPopup.OnSelectedListener() {

                        @Override
                        public void OnSelected(CCCoin coin) {
                            if (coin != null)
                            {
                                mCCCurCoinID = coin.id;
                                // The previous coin's target no longer applies.
                                mPair = null;
                                // mCCCurCoinID is set before the task starts, so this task's
                                // result is accepted unless a later pick replaces the id.
                                new HttpAsyncTaskCCDetail(mCCCurCoinID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                mSym = coin.dispName;
                                mTxtView1.setText(mSym);
                                mTxtView2.setText("---");
                                UtilCC.setImageFromID(mCT, mImgView1, mCCCurCoinID);
                            }
                        }
                    });
                }
            });
        }

        // Each tap builds a new list dialog over the shared adapter; because the adapter reads
        // mToLst directly, a list opened before the detail task ends fills in when onPostExecute
        // notifies it.
        mTxtView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LayoutInflater inflater = (LayoutInflater) mCT.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View popup2 = inflater.inflate(R.layout.cypopto, null);
                ListView listView = popup2.findViewById(R.id.listview1);
                listView.setFastScrollEnabled(true);
                listView.setAdapter(mCCAdapterTo);

                // create an alert builder
                AlertDialog.Builder builder = new AlertDialog.Builder(mCT);
                builder.setView(popup2);
                mDLGCommon = builder.create();

                mDLGCommon.show();
            }
        });

        U.print("showPopup Window parent:" + parent);

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mCT, R.style.AppTheme))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        U.print("addParent mExchange:" + mExchange + " pair:" + mPair);
                        int dbID = -1;
                        // Pressing OK before a target row was tapped saves nothing and sends no
                        // notification.
                        if (mExchange < 0 || mPair == null)
                            return;

                        if (parent == null) {
                            // Without a parent, a base row is keyed by the picked coin id; with
                            // one, the row goes under parent.mDBID and the coin id is not passed.
                            dbID = RTWDBCy.getInstance(mCT).addParent(mCCCurCoinID, mExchange, mPair);
                        } else {
                            dbID = RTWDBCy.getInstance(mCT).addChild(parent.mDBID, mExchange, mPair);
                        }

                        // The listener receives whatever id the database call returned.
                        if (mNoti != null)
                            mNoti.OnUpdate(dbID);
                    }
                })
                .setView(popup);
        mDLG = builder.create();
        mDLG.show();
    }

    /**
     * Loads coin details in doInBackground and rebuilds mToLst in onPostExecute. Each task keeps its
     * own details, so an exception leaves them null and an overlapping task can't swap them.
     */
    private class HttpAsyncTaskCCDetail extends AsyncTask<Void, Void, Void> {
        /**
         * Coin this task loads, compared with mCCCurCoinID to drop stale results.
         */
        int mID = -1;
        /**
         * Written on the worker thread and read in onPostExecute; stays null when getDetails
         * throws.
         */
        UtilCC.CoinDetail mCD;

        HttpAsyncTaskCCDetail(int id)
        {
            this.mID = id;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread at the moment the task is started, clearing the previous
            // coin's targets.
            mToLst.clear();
            mCCAdapterTo.notifyDataSetChanged();
        }

        @Override
        protected Void doInBackground(Void... param) {
            try {

                mCD = UtilCC.getDetails(mCT, mID);
            }
            catch(Exception ex){
                // Failures are only logged; onPostExecute then finds mCD null and leaves the list
                // empty, without the fixed pairs.
                U.print(ex.toString(), ex);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void dummy) {
            super.onPostExecute(dummy);
            // A task for a coin that has since been replaced leaves the list to the newer one.
            if (mID != mCCCurCoinID)
                return;

            // Cleared again because an older task may have filled the list after this task's
            // onPreExecute ran.
            mToLst.clear();

            if (mCD == null)
                return;

            for(int i=0; i<mCD.mCCPair.length;i++)
            {
                int chk = checkCySupport(mCD.mCCPair[i]);
                if (chk >= 0) {
                    // Kept pairs get exchange CC and the coin id appended. For example, "a~b~X"
                    // for id 5 becomes "a~b~X~5".
                    mToLst.add(new ExPair(G.EXID_CC, mCD.mCCPair[i] + "~" + mID, chk));
                }
            }

            // Runs after the filtered CC pairs are added, so its duplicate check sees them, and
            // before sorting, so fixed pairs are sorted in with the rest.
            addStaticPairKRW(mID);

	        Comparator<ExPair> byTarget = new Comparator<ExPair>() {
                @Override
                public int compare(ExPair o1, ExPair o2) {

                    // Orders by target string ignoring case, and by exchange full name when
                    // targets tie.
                    int ret = G.getToString(o1.ex, o1.pair).compareToIgnoreCase(G.getToString(o2.ex, o2.pair));
                    if (ret == 0)
                        ret = G.getEXFullName(o1.ex, o1.pair).compareToIgnoreCase(G.getEXFullName(o2.ex, o2.pair));
                    return ret;
                }
            };
            Collections.sort( mToLst, byTarget);

			mCCAdapterTo.notifyDataSetChanged();
        }
    }

	/**
	 * For three fixed coin ids, adds one fixed pair (BTH or CNO, imgidx 2). It skips this
	 * when mToLst already holds a CC pair whose upper-cased text contains the matching
	 * exchange name. Other ids add nothing.
	 */
	void addStaticPairKRW(int coinid)
	{
	    // Shared by all three branches; a call runs at most one branch.
	    boolean found_dup = false;
        if (coinid == 112392)
        {
            // qtum
            for(int i=0; i<mToLst.size();i++)
            {
                // Only entries with exchange CC are scanned, matching against the upper-cased pair
                // text.
                if (mToLst.get(i).ex == G.EXID_CC && mToLst.get(i).pair.toUpperCase().contains("BITHUMB")) {
                    found_dup = true;
                    break;
                }
            }
            if (!found_dup)
                mToLst.add(new ExPair(G.EXID_BTH, "QTUM", 2));
        }
        else if (coinid == 127356)
        {
            // iota
            for(int i=0; i<mToLst.size();i++)
            {
                if (mToLst.get(i).ex == G.EXID_CC && mToLst.get(i).pair.toUpperCase().contains("COINONE")) {
                    found_dup = true;
                    break;
                }
            }
            if (!found_dup)
                mToLst.add(new ExPair(G.EXID_CNO, "iota", 2));
        }
        else if (coinid == 166503)
        {
            // eos
            for(int i=0; i<mToLst.size();i++)
            {
                if (mToLst.get(i).ex == G.EXID_CC && mToLst.get(i).pair.toUpperCase().contains("BITHUMB")) {
                    found_dup = true;
                    break;
                }
            }
            if (!found_dup)
                mToLst.add(new ExPair(G.EXID_BTH, "EOS", 2));
        }
	}

    /**
     * Reads mToLst directly, so each change to the list must be followed by notifyDataSetChanged.
     */
    class CCCoinAdapterTo extends BaseAdapter {

        @Override
        public int getCount() {
            return mToLst.size();
        }

        @Override
        public String getItem(int position) {
            return mToLst.get(position).pair;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup arg2) {
            LayoutInflater inflater = (LayoutInflater) mCT.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call; convertView is not reused.
            convertView = inflater.inflate(R.layout.cycoinsto, null);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView1);
            TextView tv1 = (TextView) convertView.findViewById(R.id.textView1);
            TextView tv2 = (TextView) convertView.findViewById(R.id.textView2);

            String from = G.getToString(mToLst.get(position).ex, mToLst.get(position).pair);
            String full = G.getEXFullName(mToLst.get(position).ex, mToLst.get(position).pair);
            String sFull = " (" + full + ")";
            tv1.setText(from);
            tv2.setText(sFull);
            // imgidx is the CY_BASE index from checkCySupport, or 2 for the fixed pairs, and is
            // used here as a CY_FLAG index.
            imageView.setImageResource(MainActivity.CY_FLAG[mToLst.get(position).imgidx]);

            String popText = from + sFull;
            // Rows alternate ARGB shades: even rows use the grey at half alpha (0x80), odd rows
            // use it fully opaque.
            if (position % 2 == 0)
                convertView.setBackgroundColor(0x80EEEEEE);
            else
                convertView.setBackgroundColor(0xFFEEEEEE);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the exchange and pair that the OK button later saves, shows the row
                    // text on the main dialog, then closes the list.
                    mExchange = mToLst.get(position).ex;
                    mPair = mToLst.get(position).pair;
                    mTxtView2.setText(popText);
                    mDLGCommon.dismiss();
                }
            });

            return convertView;
        }
    }

    /**
     * Called with the database id returned by addParent or addChild after OK saves.
     */
    public interface OnUpdateListener {
        void OnUpdate(int dbid);
    }
}
