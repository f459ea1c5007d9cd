/*
 * Collects GenTxn price and volume points grouped into fixed interval buckets and hands them out
 * as fixed-length chart pages. addTxn appends a point or merges it into the last bucket. getChart
 * consumes entries from the front while stepping a target time down one interval per slot, so it
 * expects newest-first order, which DoReverse produces from ascending input.
 */
package com.valvinor.exchanges;

import com.valvinor.global.U;

import java.util.ArrayList;
import java.util.Collections;

public class TrChart {
    private int mInterval;
    private ArrayList<GenTxn> mLst;

    public TrChart(int interval) {
        mLst = new ArrayList<GenTxn>();
        mInterval = interval;


    }

    public void addTxn(GenTxn gen) {
        addTxn(gen.mTime, gen.mPrice, gen.mVol);
    }

    /**
     * Merges when the last and new times fall in the same bucket by integer division, adding only
     * volume so the first price and time stay. For example, with interval 60, times 120 and 150
     * both give 2 and merge, while 180 gives 3 and is appended.
     */
    public void addTxn(long time, double price, double vol) {
        if (mLst.size() == 0)
            mLst.add(new GenTxn(time, price, vol));
        else {
            // Merge into the last entry when it falls in the same interval bucket
            GenTxn last = mLst.remove(mLst.size() - 1);
            if (last.mTime / mInterval == time / mInterval) {
                last.mVol += vol;
                mLst.add(last);
            } else {
                mLst.add(last);
                mLst.add(new GenTxn(time, price, vol));
            }
        }
    }

    public void DoReverse() {
        Collections.reverse(mLst);
    }

    /**
     * Removes the entries it returns from mLst. Null when mLst is empty, else count + 1 entries.
     */
    public ArrayList<GenTxn> getChart(long st, int count) {
        ArrayList<GenTxn> res = new ArrayList<GenTxn>();

        // Bucket start of st: 125 with interval 60 gives 120.
        long tgt = st - st % mInterval;

        if (mLst.size() == 0)
            return null;

        while (res.size() <= count && mLst.size() > 0) {
            // An entry at or after tgt fills the slot; otherwise a zero-volume filler at tgt takes
            // the next entry's price and the entry stays for a later slot.
            if (mLst.get(0).mTime >= tgt) {
                res.add(mLst.remove(0));
                tgt -= mInterval;
            } else {
                res.add(new GenTxn(tgt, mLst.get(0).mPrice, 0));
                tgt -= mInterval;
            }
        }
        // Pad the remaining slots with the last known price
        while (res.size() <= count) {
            // Reached only after the first loop has added a slot, so res is not empty here; pad
            // entries carry time 0.
            GenTxn lst = res.get(res.size() - 1);
            res.add(new GenTxn(0, lst.mPrice, 0));
        }

        return res;
    }

    public void printList() {
        for (int i = 0; i < mLst.size(); i++) {
            // mTime is multiplied by 1000 before U.timeToString, so stored times are read as
            // seconds here.
            U.print("ALL LIST:" + i + " tgt:" + U.timeToString(mLst.get(i).mTime * 1000L) + " p:" + mLst.get(i).mPrice);
        }
    }
}
