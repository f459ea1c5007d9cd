/*
 * Plain holder pairing an exchange id, an int time and a symbols string.
 */
package com.valvinor.realtimewidget;

public class Pairs {
    int exID;
    int time;
    String symbols;

    Pairs(int ex,int t,String str){
        exID=ex;
        time=t;
        symbols=str;
    }
}
