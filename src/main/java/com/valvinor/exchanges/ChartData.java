/*
 * Holds two parallel series of 60 slots, aF1 and aF2, plus cached extremes for the last count
 * slots. The single-value constructor fills every aF1 slot with v and leaves aF2 at zeros. getLast
 * reads the newest aF1 slot.
 */
package com.valvinor.exchanges;

import java.io.Serializable;

public class ChartData implements Serializable {
    public static final int COUNT = 60;

    public double aF1[];
    public double aF2[];
    public long time;
    public double max;
    public double min;
    public double maxv;
    public double minv;
    public int count = 0;
    public double diff;

    public ChartData(long t) {
        time = t;
        aF1 = new double[COUNT];
        aF2 = new double[COUNT];
    }

    public ChartData(long t, double v) {
        time = t;
        aF1 = new double[COUNT];
        aF2 = new double[COUNT];
        for (int i = 0; i < COUNT; i++)
            aF1[i] = v;
    }

    /**
     * Recomputes only when count differs from the previous call. With the same count, the cached
     * values stay even if the arrays changed, and a first call with 0 returns at once. count must
     * be between 0 and 60, or the index goes out of range.
     */
    public void updateMinMax(int count) {
        if (this.count == count) return;
        this.count = count;
        max = Double.MIN_VALUE;
        min = Double.MAX_VALUE;
        maxv = Double.MIN_VALUE;
        minv = Double.MAX_VALUE;
        for (int i=COUNT-count; i<COUNT; i++) {
            if (aF1[i]>max) max = aF1[i];
            if (aF1[i]<min) min = aF1[i];
            if (aF2[i]>maxv) maxv = aF2[i];
            if (aF2[i]<minv) minv = aF2[i];
        }
        // Percent range relative to min; for example, min 100 and max 110 give 10. A min of 0
        // yields Infinity or NaN.
        diff = 100*(max-min)/min;
    }

    public double getLast() {
        return aF1[COUNT-1];
    }
}
