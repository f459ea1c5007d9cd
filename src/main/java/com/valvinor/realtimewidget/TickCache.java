/*
 * Serializable snapshot of per-pair price, volume and 24h-change arrays with a time and count.
 */
package com.valvinor.realtimewidget;

import java.io.Serializable;

public class TickCache implements Serializable {
    long time = 0;
    int size = 0;
    String[] pair;
    double[] price;
    double[] vol;
    double[] ch24h;
}
