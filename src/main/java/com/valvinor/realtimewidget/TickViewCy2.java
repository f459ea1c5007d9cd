/*
 * A Fragment that lists saved currency groups, each a parent entry followed by its child market
 * entries, and shows every entry's live price and that price converted into a chosen base
 * currency. updatePrice drives each refresh. It reads the favourite base from RTWDBCy2 and may
 * start one task that writes exchange rates into the shared MainActivity.CY_RATE array. It also
 * starts one task per parent that writes ticker prices into the CyConfig2 fields mTmpPrc and
 * mTmpPrcConv. Both kinds of task call notifyDataSetChanged, and CyAdapter rebuilds every row from
 * those fields, ending with an extra row for adding a group. Long presses delete entries from the
 * database and then from the in-memory list.
 */
package com.valvinor.realtimewidget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.valvinor.exchanges.EXUtil;
import com.valvinor.exchanges.Ticker;
import com.valvinor.global.G;
import com.valvinor.global.U;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Implementing Updatable lets the host call updateTick, which runs the same refresh as onResume.
 */
public class TickViewCy2 extends Fragment implements Updatable{
    RTWDBCy2 mDBCy2;
    Context mCT;
    LayoutInflater mInflater;
    /**
     * Parent entries, each holding its children in mChildLst; background tasks write prices into
     * these objects while the adapter reads them on the UI thread.
     */
    List<CyConfig2> mCyLst;
    CyAdapter mCyAdapter;
    /**
     * Null until the first updatePrice call; after that it holds the base currency that the
     * current CY_RATE values were computed for.
     */
    String mBaseCy = null;
    /**
     * Keeps at most two decimals and drops trailing zeros, so 4.7619 is shown as 4.76.
     */
    DecimalFormat mFmt2 = new DecimalFormat("#.##");
    /**
     * Compared against RTWDBCy2.getCount(); when G.PROSub is false and 12 or more entries are
     * stored, both add rows show a notice instead of the popup.
     */
    int CY_FREE_MAX_COUNT = 12;

    /**
     * The adapter is created here so onCreateView can attach it; the empty list is replaced by
     * initDB in onCreate.
     */
    public TickViewCy2(){
        mCyLst = Collections.synchronizedList(new ArrayList<CyConfig2>());
        mCyAdapter = new CyAdapter();
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        // Stored here because onCreate and every task read mCT, and the fragment lifecycle calls
        // onAttach before onCreate.
        mCT = context;
        mDBCy2 = RTWDBCy2.getInstance(mCT);
    }

    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        U.print("Crash check TickviewCy:");
        mInflater = (LayoutInflater)mCT.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initDB();
    }

    /**
     * Attaches the same adapter each time the view is rebuilt, so the list survives view
     * recreation.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.tickfrag, group, false);
        ListView lv =(ListView)v.findViewById(R.id.listview1);
        lv.setAdapter(mCyAdapter);
        return v;
    }

    @Override public void onResume() {
        super.onResume();
        // Prices are fetched again every time the fragment comes back to the foreground.
        updatePrice();
    }

    @Override public void updateTick(){
        updatePrice();
    }

    void initDB(){
        // Replaces the list reference; running tasks keep the CyConfig2 objects they already took,
        // while the adapter reads whatever mCyLst currently points to.
        mCyLst = mDBCy2.getAllCyConfig2();
    }

    void updatePrice(){
        if (mBaseCy == null) {
            mBaseCy = mDBCy2.getFavCy();
            // On the first call rates are always requested, whether or not stored ones exist;
            // later calls request them only when the favourite base changed.
            new HttpAsyncTaskCyGetExRate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            String favCy = mDBCy2.getFavCy();
            if (!mBaseCy.equals(favCy)) {
                mBaseCy = favCy;
                // Rates are zeroed before the rate task starts, so that ticker tasks skip
                // conversion instead of using ratios for the previous base.
                for (int i = 0; i < MainActivity.CY_BASE.length; i++)MainActivity.CY_RATE[i] = 0;
                new HttpAsyncTaskCyGetExRate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        // One task runs per parent row. Each task takes the row at construction, so a row deleted
        // or reloaded meanwhile can't shift it.
        for(int i = 0; i < mCyLst.size(); i++) {
            new HttpAsyncTaskAllTick(i).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    //1만 이상, 100 이상, 그 외로 나누어 포맷을 고른다
    private String priceFormat(double vd){
        if(vd >= 10000)return G.df10000.format(vd);
        else if(vd >= 100)return G.df100.format(vd);
        else return G.df0.format(vd);
    }

    /**
     * Builds one ticker line; pcy is null for the parent's own line and is the parent entry for a
     * child line, which decides the change cell and the background.
     */
    private View getTickerView(CyConfig2 pcy, CyConfig2 cy){
        View hld = mInflater.inflate(R.layout.tickcysub, null);
        // The same string is matched against CY_BASE here for the flag and in the tasks for the
        // rate index.
        String sh = G.getToString(cy.mExID, cy.mPair, cy.mSymbol);
        TextView tv = (TextView)hld.findViewById(R.id.cytgt0);
        tv.setText(sh);
        tv = (TextView)hld.findViewById(R.id.cyex0);
        tv.setText(G.getEXFullName(cy.mExID, cy.mPair));
        ImageView iv = (ImageView)hld.findViewById(R.id.imageView1);
        // The flag is taken from CY_FLAG at the index whose CY_BASE matches, ignoring case; with
        // no match the image keeps its layout default.
        for(int i = 0; i < MainActivity.CY_BASE.length; i++){
            if(MainActivity.CY_BASE[i].equalsIgnoreCase(sh)){
                iv.setImageResource(MainActivity.CY_FLAG[i]);
                break;
            }
        }
        // Price, converted price and change cells are filled only after a positive price has
        // arrived; until then the layout's defaults stay.
        if(cy.mTmpPrc > 0){
            tv = (TextView)hld.findViewById(R.id.cyprc0);
            tv.setText(G.CommFormat(cy.mTmpPrc));
            tv = (TextView)hld.findViewById(R.id.cyprcconv0);
            tv.setText(G.CommFormat(cy.mTmpPrcConv));
            tv = (TextView)hld.findViewById(R.id.cychg0);


            if(pcy == null){
                tv.setText("0%");
            } else if(cy.mTmpPrcConv * pcy.mTmpPrcConv != 0){
                double vd = (cy.mTmpPrcConv - pcy.mTmpPrcConv) * 100 / cy.mTmpPrcConv;
                tv.setText(mFmt2.format(vd)+"%");
                if(vd >= 0)tv.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                else tv.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            }

        }
        // Parent lines get an opaque grey, and child lines the same grey at alpha 0x40.
        if(pcy == null) {
            hld.setBackgroundColor(0xffeeeeee);
        } else {
            hld.setBackgroundColor(0x40eeeeee);
        }
        return hld;
    }

    /**
     * Rebases the service's rates by dividing each by the value for RateDate.BASE[0], so aF1[0] is
     * 1. Example: 1.6 over 0.8 gives aF1[i] = 2. Any exception returns rt without its timestamp
     * set.
     */
    private RateDate getFX(){
        RateDate rt = new RateDate();
        try{
            String text = U.getJSONString("http://data.fixer.io/api/latest?access_key=YOUR_FIXER_ACCESS_KEY");
            JSONObject ob = new JSONObject(text);
            if (!ob.getString("success").equalsIgnoreCase("true")) return rt;
            JSONObject rates = ob.getJSONObject("rates");
            double dbBase = rates.getDouble(RateDate.BASE[0]);
            rt.aF1[0] = 1;
            for(int i = 1; i < RateDate.BASE.length; i++){
                rt.aF1[i] = rates.getDouble(RateDate.BASE[i])/dbBase;
            }
            // The timestamp is set only after every rate was read, so a parse that stops part way
            // leaves time untouched, and the rate task's fallback chain tests time == 0 before
            // trying the next service.
            rt.time = ob.getLong("timestamp");
            FileDB.getInstance(mCT).saveRate(rt);

        }catch(Exception e){
            U.print("HttpAsyncTaskCyGetExRate",e);
        }
        return rt;
    }

    /**
     * Stores this service's rates as given, with no rebasing, and forces aF1[0] to 1; a failure
     * returns rt with time untouched, as in getFX.
     */
    private RateDate getOc(){
        RateDate rt = new RateDate();
        try{
            String text = U.getJSONString("https://openexchangerates.org/api/latest.json?app_id=YOUR_OPENEXCHANGERATES_APP_ID");
            JSONObject ob = new JSONObject(text);
            JSONObject rates = ob.getJSONObject("rates");
            rt.aF1[0] = 1;
            for(int i = 1; i < RateDate.BASE.length; i++){
                rt.aF1[i] = rates.getDouble(RateDate.BASE[i]);
            }
            rt.time = ob.getLong("timestamp");
            FileDB.getInstance(mCT).saveRate(rt);
        }catch(Exception e){
            U.print("HttpAsyncTaskCyGetExRate getOc:",e);
        }
        return rt;
    }

    /**
     * Quotes here are keyed by "USD" followed by each BASE code, and are stored without rebasing.
     */
    private RateDate getAL(){
        RateDate rt = new RateDate();
        try{
            String text = U.getJSONString("http://apilayer.net/api/live?access_key=YOUR_APILAYER_ACCESS_KEY");
            JSONObject ob = new JSONObject(text);
            if(!ob.getString("success").equalsIgnoreCase("true"))return rt;
            JSONObject quotes = ob.getJSONObject("quotes");
            rt.aF1[0] = 1;
            for(int i = 1; i < RateDate.BASE.length; i++){
                rt.aF1[i] = quotes.getDouble("USD"+RateDate.BASE[i]);
            }
            rt.time = ob.getLong("timestamp");
            FileDB.getInstance(mCT).saveRate(rt);
        }catch(Exception e){
            U.print("HttpAsyncTaskCyGetExRate getAL:",e);
        }
        return rt;
    }

    /**
     * Fetches one parent's ticker and then each child's ticker in turn, updating the shared
     * CyConfig2 objects off the UI thread.
     */
    private class HttpAsyncTaskAllTick extends AsyncTask<Void, Void, Void> {
        CyConfig2 mCy;
        HttpAsyncTaskAllTick(int i){mCy = mCyLst.get(i);}

        @Override
        protected void onProgressUpdate(Void... progresses) {
            super.onProgressUpdate(progresses);
            // Runs on the UI thread once per child, so rows fill in as each price arrives.
            mCyAdapter.notifyDataSetChanged();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try{
                // If the parent's ticker fails, control goes to the outer catch and none of its
                // children are fetched.
                Ticker ti = UtilTick.getTicker(mCT, mCy.mExID, mCy.mPair);
                mCy.mTmpPrc = ti.price;
                // Conversion is reset so an unmatched pair shows nothing stale, and so the rate
                // task's onPostExecute, which fills entries whose value is 0, can convert it
                // later.
                mCy.mTmpPrcConv = 0;

                // A non-zero CY_RATE[0] serves as the sign that the rate task has filled the array
                // for the current base.
                if(MainActivity.CY_RATE[0] != 0){
                    String sh = G.getToString(mCy.mExID,mCy.mPair ,mCy.mSymbol);
                    for(int j = 0; j < MainActivity.CY_BASE.length; j++) {
                        if (MainActivity.CY_BASE[j].equals(sh)) {
                            // Example: a price of 13000000 with CY_RATE[j] = 1300 gives 10000 in
                            // base-currency units.
                            mCy.mTmpPrcConv = ti.price / MainActivity.CY_RATE[j];
                            break;
                        }
                    }
                }

                for(int j = 0; j < mCy.mChildLst.size(); j++) {
                    Ticker tiChild;
                    try{
                        tiChild = UtilTick.getTicker(mCT, mCy.mChildLst.get(j).mExID, mCy.mChildLst.get(j).mPair);
                    }catch(Exception e){
                        // One child's failure leaves the others to be fetched.
                        U.print(e.toString(),e);
                        continue;
                    }
                    mCy.mChildLst.get(j).mTmpPrc = tiChild.price;
                    mCy.mChildLst.get(j).mTmpPrcConv = 0;

                    if(MainActivity.CY_RATE[0] != 0){
                        // The child's key combines the child's exchange and pair with the parent's
                        // symbol, not the child's own.
                        String sh = G.getToString(mCy.mChildLst.get(j).mExID,mCy.mChildLst.get(j).mPair,mCy.mSymbol);
                        for(int k = 0; k < MainActivity.CY_BASE.length; k++){
                            if(MainActivity.CY_BASE[k].equals(sh)){
                                mCy.mChildLst.get(j).mTmpPrcConv = tiChild.price/MainActivity.CY_RATE[k];
                                break;
                            }
                        }
                    }
                    U.print("UtilTick.getTicker:"+mCy.mChildLst.get(j).mPair+" p:"+tiChild.price);
                    publishProgress();
                }
            }catch(Exception e){
                U.print(e.toString(),e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {mCyAdapter.notifyDataSetChanged();}
    }

    /**
     * Loads stored rates, refreshes them when they are more than 86400 seconds old, and then
     * computes each currency's rate against mBaseCy.
     */
    private class HttpAsyncTaskCyGetExRate extends AsyncTask<Void, Void, Void> {
        HttpAsyncTaskCyGetExRate(){}

        @Override
        protected Void doInBackground(Void... voids) {
            RateDate rt = FileDB.getInstance(mCT).getRate();
            long curTm = System.currentTimeMillis()/1000;
            if(curTm - rt.time > 86400){
                // spread refreshes over the three rate services, falling back to the others on failure
                long v = curTm%3;
                U.print("HttpAsyncTaskCyGetExRate REFRESH:"+v);
                if(v == 0){
                    rt = getFX();
                    if(rt.time == 0)rt = getOc();
                    if(rt.time == 0)rt = getAL();
                }
                else if(v == 1){
                    rt = getOc();
                    if(rt.time == 0)rt = getAL();
                    if(rt.time == 0)rt = getFX();
                }
                else{
                    rt = getAL();
                    if(rt.time == 0)rt = getFX();
                    if(rt.time == 0)rt = getOc();
                }
                // When all three fail, the stored rates are kept.
                if(rt.time == 0)rt = FileDB.getInstance(mCT).getRate();
            }

            // dbBase is the stored rate of mBaseCy; aF1 is then read by CY_BASE index, so CY_BASE
            // and RateDate.BASE are expected to list currencies in the same order.
            double dbBase = 0;
            for(int i = 0; i < RateDate.BASE.length; i++){
                if(mBaseCy.equals(RateDate.BASE[i])){
                    dbBase = rt.aF1[i];
                }
            }
            // The base currency gets exactly 1. Each other entry gets aF1[j]/dbBase, so dividing a
            // price in that currency by it yields base units; aF1 values of 1300 and 1 give 1300.
            for(int j = 0; j < MainActivity.CY_BASE.length; j++){
                if(mBaseCy.equals(MainActivity.CY_BASE[j]))MainActivity.CY_RATE[j] = 1;
                else MainActivity.CY_RATE[j] = rt.aF1[j] / dbBase;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            for(int i = 0; i < mCyLst.size(); i++){
                CyConfig2 mp = mCyLst.get(i);
                // A positive price with a zero conversion marks a ticker that arrived before the
                // rates were ready; only those entries are converted here.
                if(mp.mTmpPrc > 0  && mp.mTmpPrcConv == 0){
                    String sh = G.getToString(mp.mExID,mp.mPair,mp.mSymbol);
                    for(int j = 0; j < MainActivity.CY_BASE.length; j++){
                        if(MainActivity.CY_BASE[j].equals(sh)){
                            mp.mTmpPrcConv = mp.mTmpPrc/MainActivity.CY_RATE[j];
                            break;
                        }
                    }
                }

                for(int j = 0; j < mp.mChildLst.size(); j++){
                    CyConfig2 mc = mp.mChildLst.get(j);
                    if(mc.mTmpPrc > 0 && mc.mTmpPrcConv == 0){
                        // As in the ticker task, a child's key uses the parent's mSymbol.
                        String sh = G.getToString(mc.mExID,mc.mPair,mp.mSymbol);
                        for(int k = 0; k < MainActivity.CY_BASE.length; k++){
                            if(MainActivity.CY_BASE[k].equals(sh)){
                                mc.mTmpPrcConv = mc.mTmpPrc/MainActivity.CY_RATE[k];
                                break;
                            }
                        }
                    }
                }
            }
            mCyAdapter.notifyDataSetChanged();
        }
    }

    @Override public void updateSortOption(){}

    /**
     * Builds every row from scratch on each getView call; the recycled row argument is replaced,
     * never reused.
     */
    class CyAdapter extends BaseAdapter {
        DecimalFormat mFmt2 = new DecimalFormat("#.##");
        @Override
        public int getCount() {
            // One row per parent plus a final row for adding a new group.
            return mCyLst.size()+1;
        }

        @Override
        public Object getItem(int i) {
            // getView reads mCyLst directly, so no item object is handed out.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int pos, View row, ViewGroup group) {
            // The position just past the last parent is the add-group row.
            if(pos == mCyLst.size()){
                row = mInflater.inflate(R.layout.tickcoinscyadd, null);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without G.PROSub, adding stops at CY_FREE_MAX_COUNT stored entries; with
                        // 12 stored the dialog shows and the popup never opens.
                        if(!G.PROSub){
                            long mCnt = RTWDBCy2.getInstance(mCT).getCount();
                            if(mCnt >= CY_FREE_MAX_COUNT){
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(mCT, R.style.AppTheme));
                                alertDialog.setTitle("(^_^;)")
                                        .setMessage(R.string.trial_noti_favchtcnt)
                                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) { dialog.cancel(); }
                                        })
                                        .show();
                                return;
                            }
                        }
                        CyPop2 cp = new CyPop2(mCT);
                        cp.setNoti(new CyPop2.OnUpdateListener(){
                            // After the popup saves, the list is reloaded from the database,
                            // redrawn, and priced again.
                            @Override public void OnUpdate(int proc){
                                initDB();
                                mCyAdapter.notifyDataSetChanged();
                                updatePrice();
                            }
                        });
                        // Passing null opens the popup for a new group rather than for an existing
                        // parent.
                        cp.showPopup(null);
                    }
                });
            }
            else {
                // pcy is final so the long-press and add-child listeners below can use this parent
                // after the row is built.
                final CyConfig2 pcy = mCyLst.get(pos);
                row = mInflater.inflate(R.layout.tickcymain, null);
                TextView tv = (TextView)row.findViewById(R.id.textViewBase);
                tv.setText(mCyLst.get(pos).mSymbol.toUpperCase());
                ImageView iv = (ImageView)row.findViewById(R.id.imageView1);
                UtilWT.setImage(mCT, iv,mCyLst.get(pos).mSymbol.toLowerCase());
                // Multiplying by the same light grey used for parent lines tints the symbol image.
                iv.setColorFilter(0xffeeeeee, android.graphics.PorterDuff.Mode.MULTIPLY);

                LinearLayout ll = (LinearLayout)row.findViewById(R.id.container);
                // The parent's own ticker line comes first in the container, followed by one line
                // per child and then the add-child row.
                View hld = getTickerView(null, pcy);
                ll.addView(hld);

                row.setOnLongClickListener(new View.OnLongClickListener(){
                    public boolean onLongClick(View v){
                        AlertDialog.Builder ask=  new AlertDialog.Builder(new ContextThemeWrapper(mCT, R.style.AppTheme));
                        ask.setIcon(R.mipmap.delete)
                                .setTitle(R.string.cy_del_base)
                                .setMessage(pcy.mSymbol.toUpperCase())
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int which){
                                        // The row is deleted from the database first, then the
                                        // first list entry with the same mDBID is removed and the
                                        // list redrawn.
                                        RTWDBCy2.getInstance(mCT).deleteParent(pcy.mDBID);
                                        for(int i = 0; i < mCyLst.size(); i++){
                                            if(mCyLst.get(i).mDBID == pcy.mDBID){
                                                mCyLst.remove(i);
                                                break;
                                            }
                                        }
                                        mCyAdapter.notifyDataSetChanged();
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int which){
                                        dialog.cancel();
                                    }
                                })
                                .show();
                        return true;
                    }
                });

                for(final CyConfig2 chcy: mCyLst.get(pos).mChildLst){
                    hld = getTickerView(pcy, chcy);
                    hld.setOnLongClickListener(new View.OnLongClickListener(){
                        public boolean onLongClick(View v) {
                            AlertDialog.Builder ask=  new AlertDialog.Builder(new ContextThemeWrapper(mCT, R.style.AppTheme));
                            ask.setIcon(R.mipmap.delete)
                                    .setTitle(R.string.cy_del)
                                    .setMessage(EXUtil.getDispName(chcy.mExID,chcy.mPair)+" ("+G.getEXFullName(chcy.mExID,chcy.mPair)+")")
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                                        public void onClick(DialogInterface dialog, int which){
                                            U.print("RTWDBCy2.getInstance(mCT).deleteChild(chcy.mDBID):"+chcy.mDBID);
                                            // The child is removed from the database, then from
                                            // the in-memory parent found by mParentID, matching
                                            // the child by mDBID.
                                            RTWDBCy2.getInstance(mCT).deleteChild(chcy.mDBID);
                                            for(int i = 0; i < mCyLst.size(); i++){
                                                if(mCyLst.get(i).mDBID == chcy.mParentID){
                                                    for(int j = 0; j < mCyLst.get(i).mChildLst.size(); j++){
                                                        if(mCyLst.get(i).mChildLst.get(j).mDBID == chcy.mDBID){
                                                            mCyLst.get(i).mChildLst.remove(j);
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                }
                                            }
                                            mCyAdapter.notifyDataSetChanged();
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
                                        public void onClick(DialogInterface dialog, int which){
                                            dialog.cancel();
                                        }
                                    })
                                    .show();
                            return true;
                        }
                    });
                    ll.addView(hld);
                }

                // Each parent ends with an add-child row that applies the same free-count limit as
                // the add-group row.
                View hld1 = mInflater.inflate(R.layout.tickcoinsfavadd, null);
                hld1.setBackgroundColor(0x40eeeeee);
                hld1.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        if(!G.PROSub){
                            long mCnt = RTWDBCy2.getInstance(mCT).getCount();
                            if(mCnt >= CY_FREE_MAX_COUNT){
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(mCT, R.style.AppTheme));
                                alertDialog.setTitle("(^_^;)")
                                        .setMessage(R.string.trial_noti_favchtcnt)
                                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) { dialog.cancel(); }
                                        })
                                        .show();
                                return;
                            }
                        }
                        CyPop2 cp = new CyPop2(mCT);
                        cp.setNoti(new CyPop2.OnUpdateListener(){
                            @Override public void OnUpdate(int proc){
                                initDB();
                                updatePrice();
                            }
                        });
                        // The popup opens for this row's parent; after a save only initDB and
                        // updatePrice run, and the redraw comes from the tasks updatePrice starts.
                        cp.showPopup(mCyLst.get(pos));
                    }
                });
                ll.addView(hld1);
            }
            return row;
        }
    }
}
