/*
 * Serializable holder of a time and ten doubles, with a shared seven-code currency list.
 */
package com.valvinor.realtimewidget;

import java.io.Serializable;

public class RateDate implements Serializable{
    static final int COUNT = 10;
    static String[] BASE = {"USD","EUR","KRW","JPY","RUB","IDR","GBP"};
    long time = 0;

    double [] aF1 = new double[COUNT];

    RateDate(){
    }
}
