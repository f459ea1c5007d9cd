/*
 * Builds and shows a dialog for picking a coin. It opens on the saved preferred coins, laid out
 * three per row, and switches to the full coin list, one per row, when the tail view is tapped.
 * The full list comes from FileDB; when that is empty, or the refresh image is tapped, a
 * background download fetches it and saves it back. mCCCoinLst is what the adapter shows, and
 * mCCCoinLstFull is the source for the full view and the search box; mbFullList decides the row
 * count and the layout. Closing the dialog adds a chosen coin to the preferred list and always
 * reports the selection, or null, to the listener.
 */
package com.valvinor.realtimewidget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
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

public class CoinListPopup {
    Context mCT;
    public interface OnSelectedListener { void OnSelected(CCCoin v); }
    /**
     * Called once per dismissal, after the choice is saved; it is assigned just before the dialog
     * is created, so it is in place before any dismissal can happen.
     */
    OnSelectedListener mNoti=null;
    AlertDialog mDLGCommon;
    /**
     * Stays null until a row or slot is tapped, so dismissing the dialog any other way reports
     * null to the listener.
     */
    CCCoin mSelectedCoin=null;
    /**
     * False shows preferred coins three per row. Once set true it is never set back, so the full
     * list stays for the rest of this dialog's life.
     */
    boolean mbFullList=false;
    ArrayList<CCCoin> mCCCoinLstFull=new ArrayList<>();
    /**
     * The list the adapter reads. It holds the preferred coins at first and is refilled in place
     * from mCCCoinLstFull when the full view or the search box changes it.
     */
    ArrayList<CCCoin> mCCCoinLst=new ArrayList<>();
    CCCoinAdapterF mCCAdapterF=new CCCoinAdapterF();

    public CoinListPopup(Context ct, OnSelectedListener noti ) {
        mCT=ct;
        final LayoutInflater inflater = (LayoutInflater) ct.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        final View layout = inflater.inflate(R.layout.cccoinpop, null );
        final ListView lv=layout.findViewById(R.id.listview1 );
        lv.setFastScrollEnabled(true);
        lv.setAdapter(mCCAdapterF);

        layout.findViewById(R.id.imageView3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Emptying both lists and notifying first shows an empty list while the download
                // runs; onPostExecute then installs the new list as mCCCoinLstFull.
                mCCCoinLstFull.clear();
                mCCCoinLst.clear();
                mCCAdapterF.notifyDataSetChanged();

                new HttpAsyncTaskFrom().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        EditText et=layout.findViewById(R.id.editText2);
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke rebuilds the shown list from mCCCoinLstFull, whichever mode is
                // showing. With an empty box, the full list is copied in its stored order.
                mCCCoinLst.clear();
                if (s.length()==0) {
                    for (int i = 0; i < mCCCoinLstFull.size(); i++) {
                        mCCCoinLst.add(mCCCoinLstFull.get(i));
                    }
                } else {
                    // Matching is a case-insensitive substring test on fullName: typing "bit"
                    // becomes "BIT" and keeps any coin whose upper-cased fullName contains it.
                    String m=s.toString().toUpperCase();
                    for (int i = 0; i < mCCCoinLstFull.size(); i++) {
                        if( mCCCoinLstFull.get(i).fullName.toUpperCase().contains(m)) {
                            mCCCoinLst.add(mCCCoinLstFull.get(i));
                        }
                    }
                    // Matches are sorted by fullName ignoring case, the same order the downloaded
                    // list is given before it is saved.
                    Collections.sort(mCCCoinLst, new Comparator<CCCoin>() {
                        @Override
                        public int compare(CCCoin o1, CCCoin o2) {
                            return o1.fullName.compareToIgnoreCase(o2.fullName);
                        }
                    });
                }
                mCCAdapterF.notifyDataSetChanged();
            }
        });

        // The cached list is read synchronously. A download is started only when it is empty, and
        // its result arrives later through onPostExecute.
        mCCCoinLstFull=FileDB.getInstance(mCT).getCCList();
        if( mCCCoinLstFull.size()==0 ) {
            new HttpAsyncTaskFrom().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        mCCCoinLst.clear();
        // The adapter starts on the preferred coins from preferences, so the first view is the
        // three-per-row layout.
        mCCCoinLst = UtilCC.getCCCoinListPref(mCT);

        final View head=layout.findViewById(R.id.head);
        final View tail=layout.findViewById(R.id.tail);
        final TextView cur=layout.findViewById(R.id.textViewHead);

        // The head view stays hidden until the full list is shown; head and tail swap visibility
        // at that point.
        head.setVisibility(View.GONE);
        tail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting mbFullList before notifying makes getCount, getItemViewType and getView
                // all switch to the one-per-row layout for the copied full list.
                mbFullList=true;
                mCCCoinLst.clear();
                mCCCoinLst.addAll(mCCCoinLstFull);
                head.setVisibility(View.VISIBLE);
                tail.setVisibility(View.GONE);
                mCCAdapterF.notifyDataSetChanged();
            }
        });

        mNoti=noti;
        mDLGCommon =new AlertDialog.Builder(mCT)
                .setView(layout)
                .create();
        // Handles every way the dialog closes, whether dismiss() after a tap or backing out. A
        // selection is saved to preferences before the listener is told.
        mDLGCommon.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if( mSelectedCoin!=null) {
                    UtilCC.addCCCoinListPref(mCT, mSelectedCoin);
                }
                mNoti.OnSelected(mSelectedCoin);
            }
        });
        mDLGCommon.show();
    }
    /**
     * Loads one coin image off the UI thread and sets it on the given ImageView when done; used
     * for full-list rows whose coin has no bundled drawable.
     */
    private class HttpAsyncTaskCCImgLoad extends AsyncTask<Void, Void, Void> {
        CCCoin mC;
        Bitmap mB;
        ImageView mIv;
        HttpAsyncTaskCCImgLoad(CCCoin c, ImageView iv ) {
            mC=c;
            mIv=iv;
        }
        @Override
        protected Void doInBackground(Void... params) {
            // UtilCC.imgload runs here on a pool thread, so the bitmap is set on the view only in
            // onPostExecute, on the UI thread.
            mB= UtilCC.imgload(mCT,mC);
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mIv.setImageBitmap(mB);
        }
    }
    /**
     * Fetches the coin list, sorts it and stores it through FileDB in the background, then swaps
     * it in as mCCCoinLstFull on the UI thread.
     */
    private class HttpAsyncTaskFrom extends AsyncTask<Void, Void, Void> {
        // Built here and handed to the lists in onPostExecute, on the UI thread.
        ArrayList<CCCoin> mNew;
        @Override
        protected Void doInBackground(Void... params) {
            String url="https://www.carbyptoacobmpcareocm/api/data/coinlist/";
            U.print(url);
            try {
                mNew = UtilCC.getCCCoinList();
                Collections.sort(mNew, new Comparator<CCCoin>() {
                    @Override
                    public int compare(CCCoin o1, CCCoin o2) {
                        return o1.fullName.compareToIgnoreCase(o2.fullName);
                    }
                });
                FileDB.getInstance(mCT).saveCCList(mNew);
            }catch( Exception e) {
                // On any exception while fetching, sorting or saving, the full list becomes empty
                // rather than null, so the later size() and addAll calls keep working.
                mNew=new ArrayList<>();
                U.print( e.toString(), e);
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The shown list is refreshed only in full mode. In preferred mode mCCCoinLst keeps
            // the preferred coins, and only the source for search and the full view changes.
            mCCCoinLstFull = mNew;
            if( mbFullList ) {
                mCCCoinLst.clear();
                mCCCoinLst.addAll(mCCCoinLstFull);
            }
            mCCAdapterF.notifyDataSetChanged();
        }
    }

    /**
     * Serves two row layouts from mCCCoinLst according to mbFullList: one coin per row in full
     * mode, and three coin slots per row otherwise.
     */
    class CCCoinAdapterF extends BaseAdapter{
        int TYPEPREF=0;
        int TYPEFULL=1;
        @Override
        public int getViewTypeCount() {
            // Two view types keep the ListView from handing a recycled row of one layout to the
            // other layout.
            return 2;
        }
        @Override
        public int getItemViewType(int position) {
            return mbFullList?TYPEFULL:TYPEPREF;
        }
        @Override
        public int getCount() {
            // In preferred mode the count rounds up to whole rows: 7 coins give (7+2)/3 = 3 rows,
            // the last holding only index 6.
            if( mbFullList ) {
                return mCCCoinLst.size();
            }
            // preferred coins are shown three per row
            return (mCCCoinLst.size()+2)/3;
        }
        @Override public String getItem(int position) {return position+"";}
        @Override public long getItemId(int position) {return position;}
        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)mCT.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            View row;
            if( mbFullList ) {
                row = inflater.inflate(R.layout.cccoinf, null);
                TextView t = row.findViewById(R.id.textView);
                t.setText( mCCCoinLst.get(pos).fullName );
                ImageView iv=row.findViewById(R.id.imageView1);
                // A drawable named after the coin is looked up by name. A result of 0 means none
                // is bundled, so the placeholder coin icon shows while the image loads in the
                // background.
                int resourceId = mCT.getResources().getIdentifier(UtilCC.getCoinName(mCCCoinLst.get(pos)), "drawable", mCT.getPackageName());
                if( resourceId==0 ) {
                    iv.setImageResource(R.mipmap.coin);
                    new HttpAsyncTaskCCImgLoad(mCCCoinLst.get(pos),iv).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }else {
                    iv.setImageResource(resourceId);
                }

                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSelectedCoin=mCCCoinLst.get(pos);
                        mDLGCommon.dismiss();
                    }
                });

                // Even and odd rows get the same grey at different alpha, half-transparent and
                // opaque, to stripe the list.
                if( pos%2==0){
                    row.setBackgroundColor(0x80eeeeee);
                }else {
                    row.setBackgroundColor(0xffeeeeee);
                }

            }else {
                row = inflater.inflate(R.layout.cccoinprefrow, null);
                TextView t1 = row.findViewById(R.id.textView1);
                TextView t2 = row.findViewById(R.id.textView2);
                TextView t3 = row.findViewById(R.id.textView3);
                ImageView iv1=row.findViewById(R.id.imageView1);
                ImageView iv2=row.findViewById(R.id.imageView2);
                ImageView iv3=row.findViewById(R.id.imageView3);
                // Row pos covers list indices pos*3 to pos*3+2; for row 2 these are 6, 7 and 8.
                // The first slot exists for every row getCount reports, because the count rounds
                // up. The second and third slots are filled only when their index is below the
                // list size.
                final int idx=pos*3;
                t1.setText( mCCCoinLst.get(pos*3).dispName );
                t1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSelectedCoin=mCCCoinLst.get(idx);
                        mDLGCommon.dismiss();
                    }
                });
                t1.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The coin with this id cannot be removed. Long-pressing it shows a notice
                        // instead of the delete prompt; in the other slots it does nothing.
                        if( mCCCoinLst.get(idx).id==1182) {
                            new AlertDialog.Builder(mCT)
                                    .setTitle("(^_^;)")
                                    .setMessage("Cannot delete the King of all coins!")
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                        }else {
                            new AlertDialog.Builder(mCT)
                                    .setIcon(R.mipmap.delete)
                                    .setTitle(R.string.del_f)
                                    .setMessage(mCCCoinLst.get(idx).dispName)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialoginterface, int i) {
                                            // The id is removed from preferences before the item
                                            // leaves the list, because it is read from mCCCoinLst
                                            // at idx. Notifying then recomputes the row count and
                                            // shifts the remaining coins into the freed slots.
                                            UtilCC.delCCCoinListPref(mCT,mCCCoinLst.get(idx).id);
                                            mCCCoinLst.remove(idx);
                                            notifyDataSetChanged();
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel,null)
                                    .show();
                        }
                        return true;
                    }
                });
                // The first slot's image is set from the coin id through UtilCC. The second and
                // third slots follow the same pattern, but only inside their bounds checks.
                UtilCC.setImageFromID(mCT,iv1,mCCCoinLst.get(idx).id);
                // With 7 coins, row 2 tests 7 < 7, which is false, so its second and third slots
                // keep the inflated layout's defaults and get no click handlers.
                if( pos*3+1<mCCCoinLst.size() ) {
                    t2.setText( mCCCoinLst.get(pos*3+1).dispName );
                    t2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mSelectedCoin=mCCCoinLst.get(idx+1);
                            mDLGCommon.dismiss();
                        }
                    });
                    t2.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if( mCCCoinLst.get(idx+1).id==1182) return true;
                            new AlertDialog.Builder(mCT)
                                    .setIcon(R.mipmap.delete)
                                    .setTitle(R.string.del_f)
                                    .setMessage(mCCCoinLst.get(idx+1).dispName)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialoginterface, int i) {
                                            UtilCC.delCCCoinListPref(mCT,mCCCoinLst.get(idx+1).id);
                                            mCCCoinLst.remove(idx+1);
                                            notifyDataSetChanged();
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel,null)
                                    .show();
                            return true;
                        }
                    });
                    UtilCC.setImageFromID(mCT,iv2,mCCCoinLst.get(pos*3+1).id);
                }

                if( pos*3+2<mCCCoinLst.size() ) {
                    t3.setText( mCCCoinLst.get(pos*3+2).dispName );
                    t3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mSelectedCoin=mCCCoinLst.get(idx+2);
                            mDLGCommon.dismiss();
                        }
                    });
                    t3.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if( mCCCoinLst.get(idx+2).id==1182) return true;
                            new AlertDialog.Builder(mCT)
                                    .setIcon(R.mipmap.delete)
                                    .setTitle(R.string.del_f)
                                    .setMessage(mCCCoinLst.get(idx+2).dispName)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialoginterface, int i) {
                                            UtilCC.delCCCoinListPref(mCT,mCCCoinLst.get(idx+2).id);
                                            mCCCoinLst.remove(idx+2);
                                            notifyDataSetChanged();
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel,null)
                                    .show();
                            return true;
                        }
                    });
                    UtilCC.setImageFromID(mCT,iv3,mCCCoinLst.get(pos*3+2).id);
                }
            }
            // Each call inflates and returns a new row; convertView is not reused.
            return row;
        }
    }

}
