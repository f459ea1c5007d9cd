/*
 * Holds one widget's settings: which exchange, pair and refresh interval it shows, together with
 * stored last, high and low values and a time. The three constructors differ only in which of
 * these come from the caller and which start at defaults. getTitle combines the stored values into
 * a label.
 */
package com.valvinor.realtimewidget;

import com.valvinor.exchanges.EXUtil;
import com.valvinor.global.G;
import com.valvinor.global.U;

public class WidgetConfig {
    int mWid;
    int mEx;
    String mPair;
    String mDispName;
    int mInterval;
    int mCount;
    boolean mAuto;
    double mLastVal;
    double mHVal;
    double mLVal;
    long mLastTime;
    boolean bEXFirst;
    public WidgetConfig(int wid, int ex, String pair, int interval, int count, boolean auto, boolean exFirst){
        mWid=wid;
        mEx=ex;
        mPair=pair;
        // Computed once here; mEx and mPair have no setters, so it stays in step with them.
        mDispName= EXUtil.getDispName(ex,pair);
        mInterval=interval;
        mCount=count;
        mAuto=auto;
        // A new configuration starts with zero values and time 0.
        mLastVal=0.0d;
        mHVal=0.0d;
        mLVal=0.0d;
        mLastTime=0L;
        bEXFirst=exFirst;
    }
    public WidgetConfig(int wid, int ex, String pair, int interval, int count, boolean auto, double value, double hval, double lval, long time){
        mWid=wid;
        mEx=ex;
        mPair=pair;
        mDispName= EXUtil.getDispName(ex,pair);
        mInterval=interval;
        mCount=count;
        mAuto=auto;
        mLastVal=value;
        mHVal=hval;
        mLVal=lval;
        mLastTime=time;
        // This overload sets the exchange-first flag to true.
        bEXFirst=true;
    }
    public WidgetConfig(int wid, int ex, String pair, int interval, int count, boolean auto, double value, double hval, double lval, long time, boolean exFirst){
        mWid=wid;
        mEx=ex;
        mPair=pair;
        mDispName= EXUtil.getDispName(ex,pair);
        mInterval=interval;
        mCount=count;
        mAuto=auto;
        mLastVal=value;
        mHVal=hval;
        mLVal=lval;
        mLastTime=time;
        bEXFirst=exFirst;
    }

    public String getPair(){
        return mPair;
    }
    public String getDispName(){return mDispName;}
    /**
     * Rebuilt on every call, so a changed interval shows at once. The result is the display name
     * followed by " (nick/duration)", built from G.getEXNick and U.getDurStr.
     */
    public String getTitle(){return  mDispName+getDurStr(mEx,mPair,mInterval,mCount);}
    public int getWid(){
        return mWid;
    }
    public void setWid(int wid){mWid=wid;}
    public int getInterval(){
        return mInterval;
    }
    public int getCount(){
        return mCount;
    }
    public int getEX(){
        return mEx;
    }
    public boolean isAuto(){
        return mAuto;
    }
    public void setInterval(int interval){
        mInterval=interval;
    }
    public long getLastTime(){return mLastTime;}
    public double getLastVal(){return mLastVal;}
    public double getHighVal(){return mHVal;}
    public double getLowVal(){return mLVal;}
    public void setLastTime(long time){
        mLastTime=time;
    }
    private String getDurStr(int ex,String pair,int interval,int count){
        return " ("+ G.getEXNick(ex,pair)+"/"+U.getDurStr(interval)+")";
    }
}
