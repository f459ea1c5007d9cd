/*
 * Shows a dialog for adding or editing one price-ticker entry: an exchange, a trading pair, an
 * optional base price, one of five favorite pages, and whether the entry was picked exchange-first
 * or coin-first. showPopup fills the shared fields mExchange, mPair and mCoinList, inflates the
 * layout and hands it to genExContent or genCCContent. Their click handlers open sub-pickers held
 * in mDLGCommon, which rewrite those same fields. Several pickers start a HttpAsyncTaskTick that
 * puts the latest price in mCurPrice, and the base field's watcher turns base and price into a
 * percent change. OK writes the entry through RTWDBTick, stores the exchange as the favorite and
 * tells the OnUpdateListener the old and new page. The views are only looked up inside showPopup,
 * so it must run before any picker, adapter or price task here touches them.
 */
package com.valvinor.realtimewidget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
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

public class TickPop {
    /**
     * Called after OK has saved the entry, with the page the entry was on before editing and the
     * page chosen in the dialog.
     */
    public interface OnUpdateListener {
        public void OnUpdate(int oldPage, int newPage);
    }
    /**
     * Prefix of the price label; the label's click handler strips it again, so display and
     * copy-back must use the same string.
     */
    String PRICE_TXT = "Last:";
    AlertDialog mDLG;
    /**
     * Whichever sub-picker is open (exchange, pair or exchange-for-coin list); shared so that row
     * click handlers in the adapters can dismiss it.
     */
    AlertDialog mDLGCommon;
    Context mCT;
    /**
     * Top and bottom selectors swap meaning with the mode: exchange-first shows exchange then
     * pair, coin-first shows coin then exchange.
     */
    TextView mTxtView1;
    TextView mTxtView2;
    TextView mTxtView3;
    ImageView mImgView1;
    ImageView mImgView2;
    ImageView mImgViewMenu;
    /**
     * Percent change of the current price against the typed base price; left blank while either
     * value is 0.
     */
    TextView mtvChange;
    /**
     * Shows "updating...", the last price with PRICE_TXT in front, or an error text; tapping it
     * copies a shown price into the base field.
     */
    TextView mtvCur;
    EditText mET;

    UtilCC.CoinDetail mCD;
    /**
     * The current selection, written by every picker and read when OK is pressed.
     */
    int mExchange;
    String mPair;
    OnUpdateListener mNoti = null;
    /**
     * True for exchange-first picking, false for coin-first; flipped by the menu image and saved
     * with the entry.
     */
    boolean bExFirst = true;
    /**
     * Selected favorite page, 0 to 4, used as an index into maImgFav and the two image arrays in
     * refreshPageButton.
     */
    int mFavPage = 0;
    /**
     * Page the edited entry was on; stays -1 unless the popup was opened by key.
     */
    int mFavPageOld = -1;
    /**
     * Null when adding a new entry; otherwise the stored config being edited.
     */
    TickConfig mEditTarget = null;
    ImageView[] maImgFav = new ImageView[5];

    /**
     * Every ticker listing the chosen coin; mCCEx below is the filtered copy the exchange picker
     * actually shows.
     */
    ArrayList<Ticker> mCCExOrig = new ArrayList<Ticker>();
    ArrayList<Ticker> mCCEx = new ArrayList<Ticker>();

    CCCoinAdapterE mCCAdapterE = new CCCoinAdapterE();
    /**
     * Both prices must be non-zero before a percent change is shown.
     */
    double mBasePrice = 0;
    double mCurPrice = 0;
    boolean mInit = true;

    public TickPop(Context ct) {
        mCT = ct;
    }

    public void setNoti(OnUpdateListener on) {
        mNoti = on;
    }

    /**
     * Loads the stored entry, remembers its page and mode, then opens the same dialog as for a new
     * entry with its exchange, pair and page.
     */
    public void showPopup(int key) {
        U.print("showPopup edit:" + key);
        mEditTarget = RTWDBTick.getInstance(mCT).getTickByKey(key);
        mFavPageOld = mEditTarget.mFavIdx;
        bExFirst = mEditTarget.bExfirst;
        showPopup(mEditTarget.getEX(), mEditTarget.getPair(), mEditTarget.mFavIdx);
    }

    /**
     * A negative page opens on page 0; larger values are used as given.
     */
    public void showPopup(int ex, String pair, int page) {
        U.print("showPopup:" + ex + " mDISP:" + pair);
        if (page < 0) {
            mFavPage = 0;
        } else {
            mFavPage = page;
        }
        // With no pair or an unsupported exchange, fall back to the saved favorite exchange (or
        // the default) and its first pair. A non-null edit target is then replaced by a fresh config
        // with base 0 and exchange-first mode.
        if (pair == null || !G.isSupportedEx(ex)) {
            mExchange = RTWDBTick.getInstance(mCT).getFavEx();
            if (!G.isSupportedEx(mExchange) || mExchange == G.EXID_WTCH) {
                mExchange = G.EXID_DEFAULT;
            }
            buildCoinList(mExchange);
            mPair = mCoinList.get(0);
            mInit = false;
            bExFirst = true;
            if (mEditTarget != null) {
                mEditTarget.mEx = mExchange;
                mEditTarget.mPair = mPair;
                // The new config takes the id first and the page before the pair, unlike the
                // five-argument constructor used for new entries on OK.
                mEditTarget = new TickConfig(mEditTarget.id, mExchange, mEditTarget.mFavIdx, mPair, 0, true);
            }
        } else {
            // A valid pair is kept and also put at the top of the exchange's default pair list, so
            // it is listed first even if it also appears further down.
            mExchange = ex;
            mPair = pair;
            buildCoinList(mExchange);
            mCoinList.add(0, mPair);
        }

        // Views are looked up here, before genExContent or genCCContent, because both write to
        // them.
        LayoutInflater inflater = (LayoutInflater) mCT.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.tickpop, null);
        mTxtView1 = (TextView) layout.findViewById(R.id.textView1);
        mTxtView2 = (TextView) layout.findViewById(R.id.textView2);
        mTxtView3 = (TextView) layout.findViewById(R.id.textView3);
        mImgView1 = (ImageView) layout.findViewById(R.id.imageView1);
        mImgView2 = (ImageView) layout.findViewById(R.id.imageView2);
        mtvChange = (TextView) layout.findViewById(R.id.textView14);
        mtvCur = (TextView) layout.findViewById(R.id.textView15);
        mET = (EditText) layout.findViewById(R.id.editText);
        // genCCContent also starts a fetch of every exchange listing the coin; genExContent only
        // fills the labels.
        if (bExFirst) {
            genExContent();
        } else {
            genCCContent();
        }

        mImgViewMenu = (ImageView) layout.findViewById(R.id.imageView7);
        // The layout shows the exchange-first image; an entry saved coin-first opens in that mode.
        if (!bExFirst) mImgViewMenu.setImageResource(R.mipmap.menuc);
        // Toggles between the two modes; bExFirst is flipped only after the new content is built,
        // so each branch tests the old mode.
        mImgViewMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going to coin-first keeps the current selection, or restores the edited entry's
                // exchange and pair.
                if (bExFirst) {
                    mImgViewMenu.setImageResource(R.mipmap.menuc);
                    if (mEditTarget != null) {
                        mExchange = mEditTarget.mEx;
                        mPair = mEditTarget.mPair;
                    }
                    genCCContent();
                } else {
                    // Going back to exchange-first restarts from the favorite exchange in RTWDB
                    // (the default one if unsupported or WTCH) and its first default pair.
                    mImgViewMenu.setImageResource(R.mipmap.menub);
                    mExchange = RTWDB.getInstance(mCT).getFavEx();
                    if (!G.isSupportedEx(mExchange) || mExchange == G.EXID_WTCH) {
                        mExchange = G.EXID_DEFAULT;
                    }
                    buildCoinList(mExchange);
                    mPair = mCoinList.get(0);
                    genExContent();
                }
                bExFirst = !bExFirst;
            }
        });

        mET.setText("");
        // A base of 0 leaves the field empty instead of showing 0.0.
        if (mEditTarget != null && mEditTarget.mBase > 0) {
            mET.setText("" + mEditTarget.mBase);
        }
        mET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty or unparsable text such as "-" or "." counts as 0, which blanks the change
                // label.
                try {
                    mBasePrice = Double.parseDouble(s.toString());
                } catch (Exception ex) {
                    mBasePrice = 0;
                }
                if (mCurPrice == 0 || mBasePrice == 0) {
                    mtvChange.setText(" ");
                    return;
                }
                // Example: current 110 and base 100 give 100 * (110 - 100) / 100 = 10, shown
                // green; current 90 gives -10, shown red. Exactly 0 is shown green.
                double dret = 100 * (mCurPrice - mBasePrice) / mBasePrice;
                mtvChange.setText(" " + G.getTickChangeString(dret) + "%");
                if (dret < 0) {
                    mtvChange.setTextColor(mCT.getResources().getColor(android.R.color.holo_red_dark));
                } else {
                    mtvChange.setTextColor(mCT.getResources().getColor(android.R.color.holo_green_dark));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Only a label holding a price contains PRICE_TXT, so "updating..." or an error text is
        // never copied; e.g. "Last:123.45" puts 123.45 in the base field with the cursor at its
        // end.
        mtvCur.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sp = mtvCur.getText().toString();
                if (sp.contains(PRICE_TXT)) {
                    mET.setText(sp.replace(PRICE_TXT, ""));
                    mET.setSelection(mET.getText().length());
                }
            }
        });

        (new HttpAsyncTaskTick(mExchange, mPair)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        TextView tvTitle = (TextView) layout.findViewById(R.id.textViewTitle);
        // The title tells adding from editing by whether an edit target exists.
        if (mEditTarget == null) {
            tvTitle.setText(R.string.add_f);
        } else {
            tvTitle.setText(R.string.edit_f);
        }

        // Cancel does nothing beyond closing; all saving happens in the OK handler.
        mDLG = new AlertDialog.Builder(new ContextThemeWrapper(mCT, R.style.AppTheme))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // An empty or unparsable base saves as 0.
                        double db = 0;
                        String price = mET.getText().toString();
                        try {
                            db = Double.parseDouble(price);
                        } catch (Exception ex) {
                        }
                        // A new entry is added; an edited one is replaced under its own id with
                        // the current exchange, pair, page, base and mode.
                        if (mEditTarget == null) {
                            RTWDBTick.getInstance(mCT).addTick(new TickConfig(mExchange, mPair, db, mFavPage, bExFirst));
                        } else {
                            RTWDBTick.getInstance(mCT).updateTickByKey(mEditTarget.id,
                                    new TickConfig(mEditTarget.id, mExchange, mFavPage, mPair, db, bExFirst));
                        }
                        // The next new entry starts on this exchange, since showPopup falls back
                        // to getFavEx.
                        RTWDBTick.getInstance(mCT).setFavEx(mExchange);
                        if (mNoti != null) {
                            mNoti.OnUpdate(mFavPageOld, mFavPage);
                        }
                    }
                })
                .setView(layout)
                .create();
        // The window attributes are changed after create but before show, so they take effect on
        // first display.
        Window winD = mDLG.getWindow();
        WindowManager.LayoutParams wmlp = winD.getAttributes();
        // Each of the five page buttons only sets mFavPage to its index and redraws the highlight;
        // the page is stored only on OK.
        maImgFav[0] = (ImageView) layout.findViewById(R.id.textViewFav1);
        maImgFav[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFavPage = 0;
                refreshPageButton();
            }
        });
        maImgFav[1] = (ImageView) layout.findViewById(R.id.textViewFav2);
        maImgFav[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFavPage = 1;
                refreshPageButton();
            }
        });
        maImgFav[2] = (ImageView) layout.findViewById(R.id.textViewFav3);
        maImgFav[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFavPage = 2;
                refreshPageButton();
            }
        });
        maImgFav[3] = (ImageView) layout.findViewById(R.id.textViewFav4);
        maImgFav[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFavPage = 3;
                refreshPageButton();
            }
        });
        maImgFav[4] = (ImageView) layout.findViewById(R.id.textViewFav5);
        maImgFav[4].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFavPage = 4;
                refreshPageButton();
            }
        });

        // Must run after all five buttons are found, because refreshPageButton sets an image on
        // each of them.
        refreshPageButton();
        // The dialog sits at the top of the screen without dimming what is behind it.
        wmlp.gravity = Gravity.TOP;
        wmlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;

        winD.setAttributes(wmlp);
        mDLG.show();
    }

    /**
     * Coin-first mode: the coin comes from the current pair and the exchange list is loaded for
     * that coin in the background.
     */
    private void genCCContent() {
        (new HttpAsyncTaskCCDetail(EXUtil.getFrom(mExchange, mPair))).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        mImgView1.setImageResource(R.mipmap.coin);
        mImgView2.setImageResource(R.mipmap.bank);
        mtvCur.setText("");
        mTxtView1.setText(EXUtil.getDispName(mExchange, mPair));
        // Picking another coin reloads the exchange list for its uppercased symbol and shows "---"
        // until an exchange is chosen; mExchange and mPair stay unchanged until then.
        mTxtView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mtvCur.setText("");
                new CoinListPopup2(mCT, new CoinListPopup2.OnSelectedListener() {
                    @Override
                    public void OnSelected(CCCoin2 cc) {
                        // A null selection, such as a closed picker, changes nothing.
                        if (cc == null) {
                            return;
                        }
                        (new HttpAsyncTaskCCDetail(cc.symbol.toUpperCase())).
                                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        mTxtView1.setText(cc.symbol.toUpperCase());
                        mTxtView2.setText("---");
                    }
                }
                );
            }
        });
        // Tapping the exchange line opens a searchable list of the tickers in mCCEx; a row click
        // there sets mExchange and mPair.
        mTxtView2.setText(G.getEXFullName(mExchange, mPair));
        mTxtView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mtvCur.setText("");
                LayoutInflater inflater = (LayoutInflater) mCT.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.cccoinpop, null);
                layout.findViewById(R.id.textViewHead).setVisibility(View.GONE);
                layout.findViewById(R.id.tail).setVisibility(View.GONE);
                ListView lv = (ListView) layout.findViewById(R.id.listview1);
                lv.setFastScrollEnabled(true);
                lv.setAdapter(mCCAdapterE);
                layout.findViewById(R.id.imageView3).setVisibility(View.INVISIBLE);
                EditText et = (EditText) layout.findViewById(R.id.editText2);
                et.setHint("Exchange name");
                et.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Rebuilds the shown list from the full one on each keystroke; empty text
                        // restores everything.
                        mCCEx.clear();
                        if (s.length() == 0) {
                            for (int i = 0; i < mCCExOrig.size(); i++) {
                                mCCEx.add(mCCExOrig.get(i));
                            }
                        } else {
                            String ss = s.toString().toUpperCase();
                            for (int i = 0; i < mCCExOrig.size(); i++) {
                                // Case-insensitive match on either the pair or the exchange's full
                                // name, e.g. typing "btc" keeps any pair containing BTC.
                                if (mCCExOrig.get(i).pair.toUpperCase().contains(ss) ||
                                        G.getEXFullName(mCCExOrig.get(i).ex, mCCExOrig.get(i).pair).toUpperCase().contains(ss)) {
                                    mCCEx.add(mCCExOrig.get(i));
                                }
                            }
                        }
                        mCCAdapterE.notifyDataSetChanged();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
                // Resets the filter left over from a previous search before the picker opens with
                // an empty search field.
                mCCEx.clear();
                mCCEx.addAll(mCCExOrig);
                mDLGCommon = new AlertDialog.Builder(mCT).setView(layout).create();
                mDLGCommon.show();
            }
        });
    }

    /**
     * Exchange-first mode: the top line picks the exchange, the bottom line picks a pair from
     * mCoinList.
     */
    private void genExContent() {
        mImgView1.setImageResource(R.mipmap.bank);
        mImgView2.setImageResource(R.mipmap.coin);
        mTxtView1.setText(G.getEXName(mExchange));
        // Opening the exchange picker clears the price label and the base field.
        mTxtView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mtvCur.setText("");
                mET.setText("");
                // The adapter gets no click listener; each ExAdapter row sets its own, which does
                // the same update as the item-selected listener below.
                mDLGCommon = new AlertDialog.Builder(mCT)
                        .setAdapter(new ExAdapter(), null)
                        .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // Choosing the same exchange keeps the current pair; a different
                                // one reloads the pair list and takes its first pair.
                                mTxtView1.setText(G.getEXName(G.SupportedExIdList[position]));
                                if (mExchange != G.SupportedExIdList[position]) {
                                    mExchange = G.SupportedExIdList[position];
                                    buildCoinList(mExchange);
                                    mTxtView2.setText(mCoinList.get(0));
                                    mPair = mCoinList.get(0);
                                }
                                mDLGCommon.dismiss();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        })
                        .create();
                mDLGCommon.show();
            }
        });
        mTxtView2.setText(EXUtil.getDispName(mExchange, mPair));
        // Pair choice is handled inside CoinAdapter's rows, which also dismiss this dialog.
        mTxtView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mtvCur.setText("");
                mET.setText("");
                mDLGCommon = new AlertDialog.Builder(mCT)
                        .setAdapter(new CoinAdapter(), null)
                        .create();
                mDLGCommon.show();
            }
        });
    }

    /**
     * Fills mCCExOrig with every ticker for one coin symbol, then copies it into the shown list
     * mCCEx.
     */
    private class HttpAsyncTaskCCDetail extends AsyncTask<Void, Void, Void> {
        String symbol;

        HttpAsyncTaskCCDetail(String sym) {
            this.symbol = sym;
        }

        /**
         * Runs on the UI thread, so the picker shows an empty list while loading.
         */
        @Override
        protected void onPreExecute() {
            mCCExOrig.clear();
            mCCEx.clear();
            mCCAdapterE.notifyDataSetChanged();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The list is replaced in the background; if an exception is thrown, mCCExOrig
                // keeps whatever it held at that point.
                mCCExOrig = UtilWT.getTickers(symbol);

                    // add UpBit tickers of the same coin
                    ArrayList<Ticker> ticks = ExUpBit.getInstance().getPairs(mCT);
                    for (int i = 0; i < ticks.size(); i++) {
                        String s = EXUtil.getFrom(ticks.get(i).ex, ticks.get(i).pair);
                        // An UpBit ticker is kept only when its base coin matches the symbol,
                        // ignoring case.
                        if (symbol.equalsIgnoreCase(s)) {
                            mCCExOrig.add(ticks.get(i));
                        }
                    }
            } catch (Exception ex) {
                U.print(ex.toString(), ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // mCCEx was cleared in onPreExecute, so it ends up holding the fresh list once.
            mCCEx.addAll(mCCExOrig);
            mCCAdapterE.notifyDataSetChanged();
        }
    }

    /**
     * Loads a coin image in the background and sets it on the given view on the UI thread.
     */
    private class HttpAsyncTaskCCImgLoad extends AsyncTask<Void, Void, Void> {
        Bitmap mB;
        CCCoin mC;
        ImageView mIv;

        HttpAsyncTaskCCImgLoad(CCCoin cc, ImageView iv) {
            this.mC = cc;
            this.mIv = iv;
        }

        @Override
        protected Void doInBackground(Void... params) {
            mB = UtilCC.imgload(mCT, mC);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            mIv.setImageBitmap(mB);
        }
    }


    /**
     * Lists supported exchanges by position in G.SupportedExIdList.
     */
    class ExAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Every supported id except the last entry is listed.
            return G.SupportedExIdList.length - 1;
        }

        @Override
        public String getItem(int position) {
            return "" + G.SupportedExIdList[position];
        }

        @Override
        public long getItemId(int position) {
            // The item id is the exchange id itself, not the position.
            return G.SupportedExIdList[position];
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            View v = getLayout(R.layout.cfgactexlist);
            ((TextView) v.findViewById(R.id.textView)).setText(G.getEXName(G.SupportedExIdList[pos]));
            if (pos % 2 == 0) {
                v.setBackgroundColor(0x80EEEEEE);
            } else {
                v.setBackgroundColor(0xFFEEEEEE);
            }
            ((ImageView) v.findViewById(R.id.imageView1)).setImageResource(G.getEXIcon(G.SupportedExIdList[pos]));
            // Same update as the item-selected listener in genExContent: only a different exchange
            // resets the pair list and pair.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mTxtView1.setText(G.getEXName(G.SupportedExIdList[pos]));
                    if (mExchange != G.SupportedExIdList[pos]) {
                        mExchange = G.SupportedExIdList[pos];
                        buildCoinList(mExchange);
                        mPair = mCoinList.get(0);
                        mTxtView2.setText(EXUtil.getDispName(mExchange, mPair));
                    }
                    mDLGCommon.dismiss();
                }
            });
            return v;
        }
    }

    ArrayList<String> mCoinList = new ArrayList<String>();

    /**
     * Pair picker for the current exchange; a "__SHOWALL__" entry opens a full ticker list instead
     * of choosing a pair.
     */
    class CoinAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mCoinList.size();
        }

        @Override
        public String getItem(int position) {
            return mCoinList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            View v = getLayout(R.layout.opttxt);
            ((TextView) v.findViewById(R.id.textView)).setText(EXUtil.getDispName(mExchange, mCoinList.get(pos)));
            if (pos % 2 == 0) {
                v.setBackgroundColor(0x80EEEEEE);
            } else {
                v.setBackgroundColor(0xFFEEEEEE);
            }
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts fetching all tickers of the exchange and shows mTickListAdapter right
                    // away; it fills when the fetch finishes.
                    if (mCoinList.get(pos).contains("__SHOWALL__")) {
                        (new HttpAsyncTaskTickList()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        AlertDialog.Builder db = new AlertDialog.Builder(mCT);
                        String dd = G.getEXNick(mExchange, "");
                        db.setTitle(dd + " coins");
                        db.setAdapter(mTickListAdapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The chosen pair goes first, followed by the exchange's default
                                // pairs.
                                mCoinList.clear();
                                mCoinList.add(mTickList.get(which).pair);
                                String[] pairs = G.getPairs(mExchange);
                                for (int i = 0; i < pairs.length; i++) {
                                    mCoinList.add(pairs[i]);
                                }
                                mCoinListAdapter.notifyDataSetChanged();

                                // This path sets the pair without starting a price fetch or
                                // clearing the base.
                                mTxtView2.setText(mTickList.get(which).dispName);
                                mPair = mTickList.get(which).pair;
                                dialog.dismiss();
                            }
                        });
                        AlertDialog ad = db.create();
                        ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                            }
                        });
                        ad.show();
                    } else {
                        mTxtView2.setText(EXUtil.getDispName(mExchange, mCoinList.get(pos)));
                        // Only a pair other than the current one clears the base and refetches the
                        // price.
                        if (!mPair.equals(mCoinList.get(pos))) {
                            mET.setText("");
                            (new HttpAsyncTaskTick(mExchange, mCoinList.get(pos))).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                        // Assigned after the comparison above, which needs the old pair.
                        mPair = mCoinList.get(pos);
                    }
                    // Closes the pair picker in both branches; the full ticker list is a separate
                    // dialog.
                    mDLGCommon.dismiss();
                }
            });
            return v;
        }
    }

    TickListAdapter mTickListAdapter = new TickListAdapter();
    ArrayList<Ticker> mTickList = new ArrayList<Ticker>();

    /**
     * Rows of all tickers of one exchange, reading mTickList on every call so a replaced list
     * shows after notifyDataSetChanged.
     */
    class TickListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mTickList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            TickListAdapter.Viewholder vh;
            View v = convertView;
            // Inflates a row only when there is no recycled view; a recycled one carries its
            // holder in its tag.
            if (convertView == null) {
                vh = new TickListAdapter.Viewholder();
                LayoutInflater vi = (LayoutInflater) mCT.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.polocoins, null);
                vh.tv1 = (TextView) v.findViewById(R.id.textView);
                vh.tv2 = (TextView) v.findViewById(R.id.textView2);
                vh.tv3 = (TextView) v.findViewById(R.id.textView3);
                v.setTag(vh);
            } else {
                vh = (TickListAdapter.Viewholder) convertView.getTag();
            }
            vh.tv1.setText(mTickList.get(pos).dispName);
            // A price of 0 shows an empty row besides the name.
            if (mTickList.get(pos).price == 0) {
                vh.tv2.setText(" ");
                vh.tv3.setText(" ");
            } else {
                // BTH prices get two decimals; all others get eight.
                if (mTickList.get(pos).ex == G.EXID_BTH) {
                    vh.tv2.setText(String.format("%.2f", mTickList.get(pos).price));
                } else {
                    vh.tv2.setText(String.format("%.8f", mTickList.get(pos).price));
                }
                // No change column for BNC.
                if (mTickList.get(pos).ex == G.EXID_BNC) {
                    vh.tv3.setText(" ");
                } else {
                    // Positive or zero change is green, negative red.
                    if (mTickList.get(pos).change >= 0) {
                        vh.tv3.setText(G.getTickChangeString(mTickList.get(pos).change));
                        vh.tv3.setTextColor(mCT.getResources().getColor(android.R.color.holo_green_dark));
                    } else {
                        vh.tv3.setText(G.getTickChangeString(mTickList.get(pos).change));
                        vh.tv3.setTextColor(mCT.getResources().getColor(android.R.color.holo_red_dark));
                    }
                }
            }
            return v;
        }

        class Viewholder {
            TextView tv1;
            TextView tv2;
            TextView tv3;
        }
    }

    CoinListAdapter mCoinListAdapter = new CoinListAdapter();

    /**
     * Same pair list as CoinAdapter, without click handling; the "__SHOWALL__" row gets its own
     * background.
     */
    class CoinListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mCoinList.size();
        }

        @Override
        public String getItem(int position) {
            return mCoinList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) mCT.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.opttxt, null);
            ((TextView) layout.findViewById(R.id.textView)).setText(EXUtil.getDispName(mExchange, mCoinList.get(pos)));
            if (mCoinList.get(pos).contains("__SHOWALL__")) {
                layout.setBackgroundColor(0x12000000);
            } else if (pos % 2 == 0) {
                layout.setBackgroundColor(0x80EEEEEE);
            } else {
                layout.setBackgroundColor(0xFFEEEEEE);
            }
            return layout;
        }
    }

    /**
     * Rows of the filtered ticker list in the coin-first exchange picker.
     */
    class CCCoinAdapterE extends BaseAdapter {
        @Override
        public int getCount() {
            return mCCEx.size();
        }

        @Override
        public String getItem(int position) {
            return mCCEx.get(position).dispName;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) mCT.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.cccoinf, null);
            TextView tv = layout.findViewById(R.id.textView);
            ImageView iv = (ImageView) layout.findViewById(R.id.imageView1);
            iv.setVisibility(View.INVISIBLE);
            // The full exchange name must have at least four characters, or substring throws; e.g.
            // "ABCDEF" is shown as "ABCDEF (ABCD)".
            String ec = G.getEXFullName(mCCEx.get(pos).ex, mCCEx.get(pos).pair).toUpperCase();
            String p2 = ec.substring(0, 4);
            String c = mCCEx.get(pos).dispName;
            String p = ec + " (" + p2 + ")";
            tv.setText(c + "\n" + p);

            if (pos % 2 == 0) {
                layout.setBackgroundColor(0x80EEEEEE);
            } else {
                layout.setBackgroundColor(0xFFEEEEEE);
            }
            // Takes exchange and pair from the row, closes the picker, then fetches that pair's
            // price.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mTxtView1.setText(c);
                    mTxtView2.setText(p);
                    mExchange = mCCEx.get(pos).ex;
                    mPair = mCCEx.get(pos).pair;
                    mDLGCommon.dismiss();
                    (new HttpAsyncTaskTick(mExchange, mPair)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
            return layout;
        }
    }

    /**
     * Inflates a fresh row each call; the adapters using it do not reuse convertView.
     */
    private View getLayout(int id) {
        LayoutInflater inflater = (LayoutInflater) mCT.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(id, null);
    }

    /**
     * Refills mCoinList with the exchange's default pairs; WTCH uses the same list as BNC. Always
     * returns 0.
     */
    private int buildCoinList(int iEX) {
        mCoinList.clear();
        if (iEX == G.EXID_WTCH) {
            iEX = G.EXID_BNC;
        }
        String[] list = G.getPairs(iEX);
        for (int i = 0; i < list.length; i++) {
            mCoinList.add(list[i]);
        }
        return 0;
    }

    /**
     * Loads every ticker of mExchange, sorted by display name, for the full ticker list.
     */
    private class HttpAsyncTaskTickList extends AsyncTask<Void, Void, Void> {
        // Built here and handed to the adapter in onPostExecute, on the UI thread.
        ArrayList<Ticker> mNew;
        HttpAsyncTaskTickList() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // mExchange is read when the background work runs, not when the task is created.
                mNew = UtilTick.getTickers(mCT, mExchange);
                Collections.sort(mNew, new Comparator<Ticker>() {
                    @Override
                    public int compare(Ticker t, Ticker t1) {
                        return t.dispName.compareToIgnoreCase(t1.dispName);
                    }
                });
            } catch (Exception ex) {
                // On failure an empty list replaces the old one, so the dialog shows no rows.
                U.showNWerrInTh(mCT);
                mNew = new ArrayList<Ticker>();
                U.print(ex.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Swapped in on the UI thread, where the adapter reads it.
            mTickList = mNew;
            mTickListAdapter.notifyDataSetChanged();
        }
    }

    /** The newest price fetch; an older one that finishes later is not shown. */
    HttpAsyncTaskTick mTickTask;

    /**
     * Fetches one pair's price; created and started on the UI thread, since its constructor writes
     * to the price label.
     */
    private class HttpAsyncTaskTick extends AsyncTask<Void, Void, Void> {
        Ticker mTicker = null;
        int mTickEx;
        /**
         * The task's own pair; it hides TickPop.mPair, which the task never changes.
         */
        String mPair;

        HttpAsyncTaskTick(int ex, String pair) {
            mTickEx = ex;
            mPair = pair;
            // Creation order decides which result is shown: if a fetch for X starts, then one for
            // Y, the X result is dropped even if it arrives last.
            mTickTask = this;
            mtvCur.setText("updating...");
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mTicker = UtilTick.getTicker(mCT, mTickEx, mPair);
            } catch (Exception ex) {
                U.print(ex.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (mTickTask != this) return;
            if (mTicker != null) {
                // On failure mCurPrice keeps its previous value, which the base watcher keeps
                // using.
                mCurPrice = mTicker.price;
                mtvCur.setText(PRICE_TXT + G.df0.format(mCurPrice));
            } else {
                mtvCur.setText("NW/Server Error");
            }
        }
    }

    /**
     * Sets every button to its plain image, then the selected page's button to its highlighted
     * one; e.g. page 2 shows fav3gf.
     */
    private void refreshPageButton() {
        int r[] = {R.mipmap.fav1g, R.mipmap.fav2g, R.mipmap.fav3g, R.mipmap.fav4g, R.mipmap.fav5g};
        int rf[] = {R.mipmap.fav1gf, R.mipmap.fav2gf, R.mipmap.fav3gf, R.mipmap.fav4gf, R.mipmap.fav5gf};
        for (int i = 0; i < maImgFav.length; i++) {
            maImgFav[i].setImageResource(r[i]);
        }
        maImgFav[mFavPage].setImageResource(rf[mFavPage]);
    }
}
