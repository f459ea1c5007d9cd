/*
 * Keeps the user's list of followed coins and a cached coin catalogue as Java-serialized objects
 * in app-private files, and queries a market-data API for assets and their markets. The followed
 * list is read through getPrefCoins. The list, add and delete methods fall back to the three
 * defaults from initPrefCoins when it is absent or unreadable, and add and delete write a new
 * array back through savePrefCoins. The catalogue is written by saveCCList and read by getCCList,
 * which ignores it after a day. Network calls go through getJSONString and block the calling
 * thread.
 */
package com.valvinor.realtimewidget;

import android.content.Context;
import android.widget.ImageView;

import com.valvinor.exchanges.Ticker;
import com.valvinor.global.G;
import com.valvinor.global.U;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class UtilWT {
    static String prf_fname="_prf_coinswt_v1_";
    static String tmpfname="_wtasst_";
    /**
     * Writes the defaults to the file as well as returning them, so later reads find it.
     */
    public static CCCoin2[] initPrefCoins(Context ctx){
        CCCoin2 []coins={
                new CCCoin2("btc","Bitcoin"),
                new CCCoin2("eth","Ethereum"),
                new CCCoin2("xrp","Ripple")
        };
        savePrefCoins(ctx,prf_fname,coins);
        return coins;
    }
    /**
     * Returns a new ArrayList on each call, and changing it does not touch the file.
     */
    public static ArrayList<CCCoin2> getCCCoin2ListPref(Context ctx){
        ArrayList<CCCoin2> coins=new ArrayList<CCCoin2>();
        CCCoin2[] tmpcoins=getPrefCoins(ctx,prf_fname);
        if(tmpcoins==null){
            tmpcoins=initPrefCoins(ctx);
        }
        for(int i=0;i<tmpcoins.length;i++) {
            coins.add(tmpcoins[i]);
        }
        return coins;
    }
    public static void addCCCoin2ListPref(Context ctx,CCCoin2 coin){
        CCCoin2[] tmpcoins=getPrefCoins(ctx,prf_fname);
        // As in getCCCoin2ListPref, a missing or unreadable file starts from the defaults.
        if(tmpcoins==null)tmpcoins=initPrefCoins(ctx);
        boolean isFound=false;
        for(int i=0;i<tmpcoins.length;i++) {
            // Matching is by symbol only, so adding a coin whose symbol is already present leaves
            // the file untouched even if its name differs.
            if(tmpcoins[i].symbol.equals(coin.symbol)){
                isFound=true;
                break;
            }
        }
        if(!isFound) {
            CCCoin2[] newcoins=new CCCoin2[tmpcoins.length+1];
            for(int i=0;i<tmpcoins.length;i++) {
                newcoins[i]=tmpcoins[i];
            }
            newcoins[tmpcoins.length]=coin;
            savePrefCoins(ctx,prf_fname,newcoins);
        }
    }
    public static void delCCCoin2ListPref(Context ctx,String symbol){
        CCCoin2[] tmpcoins=getPrefCoins(ctx,prf_fname);
        if(tmpcoins==null)tmpcoins=initPrefCoins(ctx);
        boolean isFound=false;
        for(int i=0;i<tmpcoins.length;i++) {
            if(tmpcoins[i].symbol.equals(symbol)){
                isFound=true;
                break;
            }
        }
        if(isFound) {
            // Every writer of this file keeps symbols unique: the defaults differ, add checks
            // first and delete only removes. So exactly one entry matches and the copy is one
            // shorter, e.g. 3 coins become 2.
            CCCoin2[] newcoins=new CCCoin2[tmpcoins.length-1];
            int k=0;
            for(int i=0;i<tmpcoins.length;i++) {
                if(!tmpcoins[i].symbol.equals(symbol)){
                    newcoins[k++]=tmpcoins[i];
                }
            }
            savePrefCoins(ctx,prf_fname,newcoins);
        }
    }
    public static ArrayList<CCCoin2> getCCCoin2List() throws Exception {
        ArrayList<CCCoin2> als=new ArrayList<CCCoin2>();
        JSONObject mainObj=new JSONObject(getJSONString("https://api.cryptowat.ch/assets"));
        JSONArray data=mainObj.getJSONArray("result");
        for(int i=0;i<data.length();i++) {
            JSONObject json_data=data.getJSONObject(i);
            // Entries whose fiat flag is true are skipped, and a missing fiat, symbol or name key
            // throws.
            if(!json_data.getBoolean("fiat"))
                als.add(new CCCoin2(json_data.getString("symbol"),json_data.getString("name")));
        }
        return als;
    }
    /**
     * Returns "exchange~pair" strings for active markets in result.markets.base. Unlike
     * getTickers, a_id is not lowercased.
     */
    public static ArrayList<String> getPairs(String a_id) throws Exception {
        ArrayList<String> pairs=new ArrayList<String>();
        String burl="https://api.cryptowat.ch/assets/"+a_id;
        U.print(burl);
        JSONObject mainObj=new JSONObject(getJSONString(burl));
        mainObj=mainObj.getJSONObject("result").getJSONObject("markets");
        JSONArray data=mainObj.getJSONArray("base");
        for(int i=0;i<data.length();i++) {
            JSONObject json_data=data.getJSONObject(i);
            if(json_data.getBoolean("active"))
                pairs.add(json_data.getString("exchange")+"~"+json_data.getString("pair"));
        }
        return pairs;
    }
    public static ArrayList<Ticker> getTickers(String a_id) throws Exception {
        ArrayList<Ticker> pairs=new ArrayList<Ticker>();
        String burl="https://api.cryptowat.ch/assets/"+a_id.toLowerCase();
        U.print(burl);
        JSONObject mainObj=new JSONObject(getJSONString(burl));
        mainObj=mainObj.getJSONObject("result").getJSONObject("markets");
        JSONArray data=mainObj.getJSONArray("base");
        for(int i=0;i<data.length();i++) {
            JSONObject json_data=data.getJSONObject(i);
            if(json_data.getBoolean("active"))
                pairs.add(new Ticker(G.EXID_WTCH,json_data.getString("exchange")+"~"+json_data.getString("pair"),json_data.getString("pair")));
        }
        return pairs;
    }
    /**
     * Errors are only logged, so callers cannot tell whether the write happened.
     */
    private static void savePrefCoins(Context ctx, String fname, CCCoin2[] coins) {
        try {
            FileOutputStream fileOut = ctx.openFileOutput(fname, Context.MODE_PRIVATE);
            fileOut.getChannel().truncate(0);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(coins);
            out.close();
            fileOut.close();
        }catch (Exception e){
            U.print(e.toString());
        }
    }
    /**
     * Returns null when the file is missing, or when opening, deserializing or casting to
     * CCCoin2[] fails. Callers treat null as the cue to use the defaults.
     */
    private static CCCoin2[] getPrefCoins(Context ctx,String fname){
        CCCoin2[] coins=null;
        try {
            File file=new File(ctx.getFilesDir()+"/"+fname);
            if(file.exists()) {
                FileInputStream fileIn = ctx.openFileInput(fname);
                ObjectInputStream objin = new ObjectInputStream(fileIn);
                coins=(CCCoin2[])objin.readObject();
                objin.close();
                fileIn.close();
                U.print("getPrefCoins Exist:"+ctx.getFilesDir()+"/"+fname);
            }else{
                U.print("getPrefCoins not Exist:"+ctx.getFilesDir()+"/"+fname);
            }
        }catch (Exception e){
            U.print("getPrefCoins",e);
        }
        return coins;
    }
    /**
     * static synchronized locks the UtilWT class, so this write and getCCList never interleave
     * within one process.
     */
    public static synchronized void saveCCList(Context ctx, ArrayList<CCCoin2> coins) {
        try {
            FileOutputStream fileOut = ctx.openFileOutput(tmpfname, Context.MODE_PRIVATE);
            fileOut.getChannel().truncate(0);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(coins);
            out.close();
            fileOut.close();
            U.print("CC FILE Save:"+ctx.getFilesDir()+"/"+tmpfname);
        }catch (Exception e){
            U.print(e.toString());
        }
    }
    public static synchronized ArrayList<CCCoin2> getCCList(Context ctx){
        ArrayList<CCCoin2> coins=new ArrayList<CCCoin2>();
        try {
            File file=new File(ctx.getFilesDir()+"/"+tmpfname);
            if(file.exists()) {
                // E.g. a file written 25 hours ago is 90000 s old, above the 86400 limit, so an
                // empty list is returned and the file is left in place.
                long ageSeconds = (System.currentTimeMillis() - file.lastModified()) / 1000;
                // cache expires after one day
                if (ageSeconds > 60 * 60 * 24) {
                    return coins;
                }
                FileInputStream fileIn = ctx.openFileInput(tmpfname);
                ObjectInputStream objin = new ObjectInputStream(fileIn);
                // Anything other than the ArrayList written by saveCCList throws here and is
                // caught, leaving the empty list.
                coins = (ArrayList<CCCoin2>) objin.readObject();
                objin.close();
                fileIn.close();
                U.print("CC File Exist :"+ctx.getFilesDir()+"/"+tmpfname);
            }else{
                U.print("CC File not Exist:"+ctx.getFilesDir()+"/"+tmpfname);
            }
        }catch (Exception e){
            U.print(e.toString());
        }
        return coins;
    }
    /**
     * Serializable holder of a symbol, a time and a list of pair strings that starts empty.
     */
    public static class TargetList implements Serializable {
        String mSymbol;
        ArrayList<String> mCCPair;
        long mTime;
        TargetList(String symbol,long time){
            mSymbol=symbol;
            mTime=time;
            mCCPair=new ArrayList<String>();
        }
    }

    static void setImage(Context ctx,ImageView iv,String sym){
        // E.g. btc looks up the drawable "_c_btc". getIdentifier returns 0 when none exists, and
        // then the view keeps its current image.
        int rsrcid=ctx.getResources().getIdentifier("_c_"+sym, "drawable", ctx.getPackageName());
        if(rsrcid!=0){
            iv.setImageResource(rsrcid);
        }
    }

    static String getJSONString(String urlstr) throws IOException {
        // A new client is built per call. execute() blocks until the response arrives, so this
        // must not run on Android's main thread. The body text is returned whatever the status
        // code.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(urlstr)
                .build();
        Response response = client.newCall(request).execute();
        return response.body().string();
    }
}
