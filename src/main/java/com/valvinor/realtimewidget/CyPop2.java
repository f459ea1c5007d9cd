/*
 * Runs a symbol-keyed version of the add-entry dialog: showPopup builds the main view, and a
 * parent or a CoinListPopup2 pick sets mSym and starts HttpAsyncTaskCCDetail. Off the UI thread,
 * the task collects candidate pairs into its own list. Back on the UI thread it keeps those whose
 * market symbol, minus the coin symbol, is in MainActivity.CY_BASE, and publishes them to mToLst.
 * The second text view opens a list over mToLst, a row tap sets mExchange and mPair, and OK saves
 * them and reports the new id.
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

import com.valvinor.exchanges.EXUtil;
import com.valvinor.exchanges.ExUpBit;
import com.valvinor.exchanges.Ticker;
import com.valvinor.global.G;
import com.valvinor.global.U;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Same flow as CyPop, but keyed by symbol string and saved through RTWDBCy2. Targets come from
 * UtilWT pairs (exchange WTCH) and from ExUpBit tickers whose base symbol matches.
 */
public class CyPop2 {
    Context mCT;
    ImageView mImgView1;
    TextView  mTxtView1;
    TextView  mTxtView2;
    AlertDialog mDLG;
    OnUpdateListener mNoti = null;
    /**
     * The default exchange. A parent overrides it, and every new coin pick sets it back to WTCH.
     */
    int mExchange = G.EXID_WTCH;
    /**
     * Symbol whose targets the list should show; onPostExecute drops results whose symbol differs
     * from it, ignoring case.
     */
    String mSym = null;
    /**
     * Null until a target row is tapped, except that a parent supplies its own pair.
     */
    String mPair = null;

    /**
     * Only UI-thread code changes this; the worker thread fills a per-task list instead.
     */
    ArrayList<ExPair> mToLst = new ArrayList<>();

    CCCoin2AdapterTo mCCAdapterTo = new CCCoin2AdapterTo();
    AlertDialog mDLGCommon;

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
     * Returns the CY_BASE index of what is left of the market symbol after every occurrence of sym
     * is removed, both upper-cased, or -1. For a market string "ABCDEF" and symbol "abc", "DEF" is
     * looked up.
     */
    int checkCySupport(int ex, String sym, String pair) {
        int imgidx = -1;
        String mktsym = G.getToString(ex, pair);
        mktsym = mktsym.toUpperCase();
        sym = sym.toUpperCase();
        String mktsymremsym = mktsym.replace(sym, "");
        for(int i=0;i< MainActivity.CY_BASE.length;i++) {
            if (mktsymremsym.toUpperCase().equals(MainActivity.CY_BASE[i])) {
                imgidx = i;
                break;
            }
        }
        return imgidx;
    }

    /**
     * Looks up the second "~"-separated field, upper-cased, in CY_BASE; a pair with fewer than two
     * fields throws ArrayIndexOutOfBoundsException.
     */
    int checkCySupport(String pair) {
        int imgidx = -1;
        String[] full = pair.split("~");
        String sym = full[1];
        for(int i=0;i< MainActivity.CY_BASE.length;i++) {
            if (sym.toUpperCase().equals(MainActivity.CY_BASE[i])) {
                imgidx = i;
                break;
            }
        }
        return imgidx;
    }

    public CyPop2(Context ct) {
        this.mCT = ct;
    }

    public  void setNoti(OnUpdateListener noti)
    {
        this.mNoti = noti;
    }

    /**
     * With a parent, symbol, exchange and pair all start from it, so OK can save a child without a
     * row tap when parent.mPair is set. Without one, the source view opens CoinListPopup2, and
     * each pick resets the target.
     */
    public void showPopup(final CyConfig2 parent)
    {
        U.print("showPopup parent:" + parent);

        LayoutInflater inflater = (LayoutInflater) mCT.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popup = inflater.inflate(R.layout.cypop, null);
        mImgView1 = (ImageView)popup.findViewById(R.id.imageView1);
        TextView txtTitle1 = (TextView) popup.findViewById(R.id.textViewTitle);
        mTxtView1 = (TextView)popup.findViewById(R.id.textView1);
        mTxtView2 = (TextView)popup.findViewById(R.id.textView2);

        if (parent != null) {

            txtTitle1.setText(R.string.cy_add);
            mTxtView1.setText(parent.mSymbol.toUpperCase());
            mTxtView2.setText("---");
            mTxtView2.setBackgroundResource(R.color.colorLightGrey);

            mExchange = parent.mExID;
            mSym = parent.mSymbol;
            mPair = parent.mPair;

            UtilWT.setImage(mCT, mImgView1, mSym.toLowerCase());
            new HttpAsyncTaskCCDetail(mSym).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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
                    new CoinListPopup2(mCT, new CoinListPopup2.OnSelectedListener() {

                        @Override
                        public void OnSelected(CCCoin2 coin) {
                            if (coin != null)
                            {
                                mExchange = G.EXID_WTCH;
                                // The previous coin's target no longer applies.
                                mPair = null;

                                // mSym is updated before the task starts, so the new task's result
                                // passes the symbol check in onPostExecute.
                                mSym = coin.symbol;
                                UtilWT.setImage(mCT, mImgView1, mSym.toLowerCase());
                                new HttpAsyncTaskCCDetail(coin.symbol).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                mTxtView1.setText(coin.symbol.toUpperCase());
                                mTxtView2.setText("---");
                            }
                        }
                    });
                }
            });
        }

        // Each tap builds a fresh list dialog over the shared adapter; results arriving while it
        // is open appear through notifyDataSetChanged.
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
                // Before a coin is picked there is no symbol, and the list is empty.
                if (mSym != null)
                    builder.setTitle(mSym.toUpperCase());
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
                        // Only mPair is checked here, because mExchange always holds a value
                        // starting from WTCH.
                        if (mPair == null)
                            return;

                        if (parent == null) {
                            // Base rows store symbol, exchange and pair; child rows also carry the
                            // parent's database id.
                            dbID = RTWDBCy2.getInstance(mCT).addParent(mSym, mExchange, mPair);
                        } else {
                            dbID = RTWDBCy2.getInstance(mCT).addChild(parent.mDBID, mSym, mExchange, mPair);
                        }

                        if (mNoti != null)
                            mNoti.OnUpdate(dbID);
                    }
                })
                .setView(popup);
        mDLG = builder.create();
        mDLG.show();
    }

    private class HttpAsyncTaskCCDetail extends AsyncTask<Void, Void, Void> {
        /**
         * Stored lower-case; mSym may differ in case, hence the ignore-case comparison.
         */
        String mSymbol;
        /**
         * Filled only on the worker thread and read in onPostExecute after doInBackground returns,
         * so mToLst is never touched off the UI thread.
         */
        ArrayList<ExPair> mTmpLst = new ArrayList<>();

        HttpAsyncTaskCCDetail(String symbol)
        {
            this.mSymbol = symbol.toLowerCase();
        }

        @Override
        protected void onPreExecute() {
            mToLst.clear();
            mCCAdapterTo.notifyDataSetChanged();
        }

        @Override
        protected Void doInBackground(Void... param) {
            try {

                // UtilWT pairs enter with exchange WTCH and imgidx -1; imgidx is set only when a
                // pair survives filtering.
                ArrayList<String> pairs = UtilWT.getPairs(mSymbol);
                for(int i=0; i<pairs.size(); i++) {
                    mTmpLst.add(new ExPair(G.EXID_WTCH, pairs.get(i), -1));
                }

                ArrayList<Ticker> upbits = ExUpBit.getInstance().getPairs(mCT);
                for(int i = 0; i<upbits.size(); i++)
                {
                    // A ticker is kept when its base symbol from EXUtil.getFrom equals this task's
                    // symbol, ignoring case.
                    String upsym = EXUtil.getFrom(upbits.get(i).ex, upbits.get(i).pair);
                    if (mSymbol.equalsIgnoreCase(upsym))
                        mTmpLst.add(new ExPair(upbits.get(i).ex, upbits.get(i).pair, -1));
                }

            }
            catch(Exception ex){
                // A failure keeps whatever was collected before it, and those entries are still
                // filtered and shown.
                U.print(ex.toString(), ex);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void dummy) {
            super.onPostExecute(dummy);
            // A task for a coin that has since been replaced leaves the list to the newer one.
            if (!mSymbol.equalsIgnoreCase(mSym))
                return;

            // Cleared again because an older task may have filled the list after this task's
            // onPreExecute.
            mToLst.clear();

            if (mTmpLst == null)
                return;

            for(int i=0; i<mTmpLst.size();i++)
            {
                // Kept entries are reused rather than copied, each given its CY_BASE index as
                // imgidx.
                int chk = checkCySupport(mTmpLst.get(i).ex, mSymbol, mTmpLst.get(i).pair);
                if (chk >= 0) {
                    ExPair tmpPair = mTmpLst.get(i);
                    tmpPair.imgidx = chk;
                    mToLst.add(tmpPair);
                }
            }

	        Comparator<ExPair> byTarget = new Comparator<ExPair>() {
                @Override
                public int compare(ExPair o1, ExPair o2) {

                    // Sorts by the target string built with this task's symbol, ignoring case, and
                    // by exchange full name when those tie.
                    int ret = G.getToString(o1.ex, o1.pair, mSymbol).toUpperCase().compareToIgnoreCase(G.getToString(o2.ex, o2.pair, mSymbol).toUpperCase());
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
     * Reads mToLst directly, so each change to the list must be followed by notifyDataSetChanged.
     */
    class CCCoin2AdapterTo extends BaseAdapter {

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
            convertView = inflater.inflate(R.layout.cycoinsto, null);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView1);
            TextView tv1 = (TextView) convertView.findViewById(R.id.textView1);
            TextView tv2 = (TextView) convertView.findViewById(R.id.textView2);

            // mSym is set whenever rows exist, because rows come only from a task whose symbol
            // matched it. The second line shows the exchange name without the parentheses that
            // popText adds.
            String from = G.getToString(mToLst.get(position).ex, mToLst.get(position).pair.toUpperCase(), mSym.toUpperCase());
            String full = G.getEXFullName(mToLst.get(position).ex, mToLst.get(position).pair);
            tv1.setText(from);
            tv2.setText(full);
            // imgidx is the CY_BASE index found in onPostExecute, used to pick the CY_FLAG image.
            imageView.setImageResource(MainActivity.CY_FLAG[mToLst.get(position).imgidx]);

            String popText = from + " (" + full + ")";
            // Rows alternate ARGB shades: even rows use the grey at half alpha (0x80), odd rows
            // use it fully opaque.
            if (position % 2 == 0)
                convertView.setBackgroundColor(0x80EEEEEE);
            else
                convertView.setBackgroundColor(0xFFEEEEEE);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Fixes the target the OK button saves, shows it on the main dialog and closes
                    // the list dialog.
                    mTxtView2.setText(popText);
                    mExchange = mToLst.get(position).ex;
                    mPair = mToLst.get(position).pair;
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
