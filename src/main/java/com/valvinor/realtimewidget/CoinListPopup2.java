/*
 * Shows a dialog for picking one CCCoin2. The preferred coins from UtilWT appear three to a row,
 * and the full coin list appears one to a row once the tail view is tapped. mCCCoinLstFull holds
 * every known coin, taken from the cached list or fetched by HttpAsyncTaskFrom on a worker thread.
 * mCCCoinLst is what the adapter draws, and it is rebuilt by the search box, the tail tap and the
 * fetch. A tap stores the coin in mSelectedCoin and dismisses the dialog; only the dismiss
 * listener saves the pick as preferred and calls the listener.
 */
package com.valvinor.realtimewidget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valvinor.global.U;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * CoinListPopup's twin for CCCoin2 (cryptowat.ch symbols), over UtilWT's preferred coins and coin
 * list. It opens on the preferred coins, three per row, and switches to the full list when the
 * tail view is tapped. The dialog is shown by the constructor, and the listener gets null when it
 * closes without a pick.
 */
public class CoinListPopup2 {
    Context mCT;
    public interface OnSelectedListener { void OnSelected(CCCoin2 coin); }
    OnSelectedListener mNoti;
    AlertDialog mDLGCommon;
    /**
     * Stays null unless a setPick click runs, so a back press or an outside tap reports null to
     * the listener.
     */
    CCCoin2 mSelectedCoin=null;
    /**
     * Chooses the adapter's layout and row count. It is set only by the tail tap and never
     * cleared, so the dialog can't go back to the grid.
     */
    boolean mbFullList=false;
    ArrayList<CCCoin2> mCCCoinLstFull=new ArrayList<>();
    /**
     * The list the adapter draws. It starts as the preferred coins and is later replaced by filter
     * results or by a copy of the full list. Adapter positions index it directly.
     */
    ArrayList<CCCoin2> mCCCoinLst=new ArrayList<>();
    CCCoinAdapter2 mCCAdapter=new CCCoinAdapter2();

    public CoinListPopup2(Context ct, OnSelectedListener noti) {
        mCT=ct;
        mNoti=noti;
        final View layout = LayoutInflater.from(ct).inflate(R.layout.cccoinpop, null);
        final ListView lv=layout.findViewById(R.id.listview1);
        lv.setFastScrollEnabled(true);
        lv.setAdapter(mCCAdapter);

        layout.findViewById(R.id.imageView3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The refresh icon empties both lists before refetching, so no rows show until
                // onPostExecute. In grid mode mCCCoinLst stays empty afterwards, because
                // onPostExecute refills it only when mbFullList is set.
                mCCCoinLstFull.clear();
                mCCCoinLst.clear();
                mCCAdapter.notifyDataSetChanged();
                new HttpAsyncTaskFrom().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        EditText et=layout.findViewById(R.id.editText2);
        et.addTextChangedListener(new TextWatcher() {
            @Override public void afterTextChanged(Editable s) {}
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Case-insensitive substring test on the name or the symbol, then sorted by name.
                String m=s.toString().toUpperCase();
                // The filter always starts from mCCCoinLstFull, even in grid mode, so typing
                // replaces the preferred coins with the matches, drawn three to a row. For
                // example, typing bt becomes BT, which keeps a coin whose symbol is btc. An empty
                // query keeps every coin in the full list's order, unsorted.
                mCCCoinLst.clear();
                for (CCCoin2 c : mCCCoinLstFull) {
                    if (c.fullName.toUpperCase().contains(m) || c.symbol.toUpperCase().contains(m)) mCCCoinLst.add(c);
                }
                if (m.length()>0) Collections.sort(mCCCoinLst, BY_NAME);
                mCCAdapter.notifyDataSetChanged();
            }
        });

        // The cached list (one day) is used first; the network is hit only when it holds nothing.
        mCCCoinLstFull=UtilWT.getCCList(mCT);
        if (mCCCoinLstFull.size()==0) {
            new HttpAsyncTaskFrom().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // The grid starts on the preferred coins. mCCCoinLstFull is kept separately for the filter
        // and the tail tap.
        mCCCoinLst=UtilWT.getCCCoin2ListPref(mCT);

        final View head=layout.findViewById(R.id.head);
        final View tail=layout.findViewById(R.id.tail);
        // The head stays hidden while the grid is up and appears only after the switch to the full
        // list, when the tail is hidden instead.
        head.setVisibility(View.GONE);
        tail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mbFullList=true;
                mCCCoinLst.clear();
                // This copies the full list instead of sharing it, so a later filter that clears
                // mCCCoinLst can't empty mCCCoinLstFull.
                mCCCoinLst.addAll(mCCCoinLstFull);
                head.setVisibility(View.VISIBLE);
                tail.setVisibility(View.GONE);
                mCCAdapter.notifyDataSetChanged();
            }
        });

        mDLGCommon=new AlertDialog.Builder(mCT).setView(layout).create();
        // This fires on every dismissal, whether from a pick or a cancel, so the caller gets one
        // callback per dialog.
        mDLGCommon.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mSelectedCoin!=null) {
                    UtilWT.addCCCoin2ListPref(mCT, mSelectedCoin);
                }
                mNoti.OnSelected(mSelectedCoin);
            }
        });
        mDLGCommon.show();
    }

    /**
     * Orders coins by fullName, ignoring case, and is used by both the fetch task and the filter;
     * bitcoin and Bitcoin compare equal.
     */
    static final Comparator<CCCoin2> BY_NAME=new Comparator<CCCoin2>() {
        @Override
        public int compare(CCCoin2 o1, CCCoin2 o2) {
            return o1.fullName.compareToIgnoreCase(o2.fullName);
        }
    };

    /**
     * Fetches the full coin list from cryptowat.ch, sorts it by name and caches it. On any
     * exception the list becomes empty rather than null.
     */
    private class HttpAsyncTaskFrom extends AsyncTask<Void, Void, ArrayList<CCCoin2>> {
        @Override
        protected ArrayList<CCCoin2> doInBackground(Void... params) {
            // This runs on a worker thread, so the sort and UtilWT.saveCCList happen off the UI
            // thread before the list is handed back.
            try {
                ArrayList<CCCoin2> lst=UtilWT.getCCCoin2List();
                Collections.sort(lst, BY_NAME);
                UtilWT.saveCCList(mCT, lst);
                return lst;
            } catch (Exception e) {
                U.print(e.toString(), e);
                return new ArrayList<>();
            }
        }
        @Override
        protected void onPostExecute(ArrayList<CCCoin2> result) {
            // This replaces the list reference rather than its contents. An empty result from a
            // failed fetch leaves the full list empty.
            mCCCoinLstFull=result;
            if (mbFullList) {
                mCCCoinLst.clear();
                mCCCoinLst.addAll(mCCCoinLstFull);
            }
            mCCAdapter.notifyDataSetChanged();
        }
    }

    /** The full list one coin a row, or the preferred coins three a row, as mbFullList says. */
    class CCCoinAdapter2 extends BaseAdapter {
        @Override public int getViewTypeCount() { return 2; }
        /**
         * The view type depends only on mbFullList, so all rows share one type at a time. Having
         * two types keeps recycled views from crossing between the two layouts.
         */
        @Override public int getItemViewType(int position) { return mbFullList?1:0; }
        @Override
        public int getCount() {
            // In the grid, the row count is size/3 rounded up: 7 coins give (7+2)/3 = 3 rows, 6
            // give 2, and 0 give 0.
            return mbFullList ? mCCCoinLst.size() : (mCCCoinLst.size()+2)/3;
        }
        /**
         * An item is just its position as text; getView reads mCCCoinLst itself.
         */
        @Override public String getItem(int position) { return position+""; }
        @Override public long getItemId(int position) { return position; }
        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            // convertView is ignored, and a new row is inflated on every call.
            LayoutInflater inflater=LayoutInflater.from(mCT);
            View row;
            if (mbFullList) {
                row=inflater.inflate(R.layout.cccoinf, null);
                CCCoin2 c=mCCCoinLst.get(pos);
                ((TextView) row.findViewById(R.id.textView)).setText(c.symbol.toUpperCase()+"  "+c.fullName);
                setIcon((ImageView) row.findViewById(R.id.imageView1), c);
                setPick(row, pos);
                // The stripe alternates by position: even rows get half-alpha grey and odd rows
                // opaque grey.
                row.setBackgroundColor(pos%2==0 ? 0x80eeeeee : 0xffeeeeee);
            } else {
                row=inflater.inflate(R.layout.cccoinprefrow, null);
                int[] tvIds={R.id.textView1, R.id.textView2, R.id.textView3};
                int[] ivIds={R.id.imageView1, R.id.imageView2, R.id.imageView3};
                // Row pos covers list indices pos*3 to pos*3+2; slots past the end keep their defaults.
                for (int k=0; k<3 && pos*3+k<mCCCoinLst.size(); k++) {
                    // idx is fixed per slot when the row is built, so the click and the long click
                    // act on the coin that slot showed at that time.
                    final int idx=pos*3+k;
                    TextView t=row.findViewById(tvIds[k]);
                    t.setText(mCCCoinLst.get(idx).symbol.toUpperCase());
                    setPick(t, idx);
                    t.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            new AlertDialog.Builder(mCT)
                                    .setIcon(R.mipmap.delete)
                                    .setTitle(R.string.del_f)
                                    .setMessage(mCCCoinLst.get(idx).fullName)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialoginterface, int i) {
                                            // The coin is removed from the preferences by symbol,
                                            // then from the shown list by index.
                                            // notifyDataSetChanged rebuilds the rows, so the later
                                            // coins shift back one slot.
                                            UtilWT.delCCCoin2ListPref(mCT, mCCCoinLst.get(idx).symbol);
                                            mCCCoinLst.remove(idx);
                                            notifyDataSetChanged();
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .show();
                            // Returning true consumes the long click, so the slot's pick click
                            // does not also fire.
                            return true;
                        }
                    });
                    setIcon((ImageView) row.findViewById(ivIds[k]), mCCCoinLst.get(idx));
                }
            }
            return row;
        }

        void setIcon(ImageView iv, CCCoin2 c) {
            // The default coin image is set first, and UtilWT.setImage is then given the lowercase
            // symbol. The view shows the default until that call changes it.
            iv.setImageResource(R.mipmap.coin);
            UtilWT.setImage(mCT, iv, c.symbol.toLowerCase());
        }

        void setPick(View v, final int idx) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mSelectedCoin must be set before dismiss, because the dismiss listener reads
                    // it to save the pick and notify the caller.
                    mSelectedCoin=mCCCoinLst.get(idx);
                    mDLGCommon.dismiss();
                }
            });
        }
    }
}
