/*
 * Plain holder for one coin row: market fields, sparkline prices, chart change and bitmap.
 */
package com.valvinor.realtimewidget;

import android.graphics.Bitmap;

public class TickerGCK{
    public String symbol;
    public String name;
    public double price;
    public double change24;
    public double changeCht;
    public Bitmap bmp;
    public double[] kline;
}
