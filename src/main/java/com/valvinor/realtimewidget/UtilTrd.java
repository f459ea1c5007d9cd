/*
 * Fetches the recent trades of one trading symbol on one of four exchanges and turns them into a
 * list of GenTxn records of time, price and amount. getTrd picks a per-exchange fetcher. Each
 * fetcher builds the endpoint URL from the symbol, reads the whole body through getHTTPis into a
 * buffer, then parses the JSON. The trade array sits at the top level or under a key that differs
 * per exchange. Nothing is shared between calls, and every call blocks the calling thread on
 * network I/O.
 */
package com.valvinor.realtimewidget;

import android.content.Context;

import com.valvinor.exchanges.GenTxn;
import com.valvinor.global.G;
import com.valvinor.global.U;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class UtilTrd {
    static final int ORDER_DEPTH=5;
    /**
     * Only BTH, BFL, BST and CNO are handled. Any other id returns null, not an empty
     * list, so callers must check for null.
     */
    public static ArrayList<GenTxn> getTrd(int ex, String sym) throws Exception {
        U.print("UtilTrd getTrd:"+ex+" pair:"+sym);

        // Errors from a fetcher, whether network or JSON, propagate to the caller as exceptions.
        switch (ex) {
            case G.EXID_BTH:
                return getBTHTrd(sym);
            case G.EXID_BFL:
                return getBFLTrd(sym);
            case G.EXID_BST:
                return getBSTTrd(sym);
            case G.EXID_CNO:
                return getCNOTrd(sym);

            default:
                return null;
        }
    }
    /**
     * Opens the URL with the default GET method. A connect longer than 3 s throws, as does a read
     * stalling over 15 s or a non-success status in getInputStream. The caller closes the stream
     * through its reader.
     */
    private static InputStream getHTTPis(String str) throws Exception{
        URL url = new URL(str);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setConnectTimeout(3*1000);
        con.setReadTimeout(15*1000);
        return con.getInputStream();
    }
    /**
     * Lines are rejoined with a newline each, which JSON treats as whitespace. BUF_LEN is only a
     * starting capacity. A body whose top level is not an array makes the JSONArray constructor
     * throw.
     */
    public static JSONArray getJSON(Context context,String str) throws Exception{
        BufferedReader br = new BufferedReader(new InputStreamReader(getHTTPis(str)));
        int BUF_LEN = 1024 * 1024;

        String inputLine;
        StringBuffer res = new StringBuffer(BUF_LEN);
        while ((inputLine = br.readLine()) != null) {
            res.append(inputLine);
            res.append("\n");
        }
        br.close();
        return new JSONArray(res.toString());
    }
    private static ArrayList<GenTxn> getBTHTrd(String sym) throws Exception {
        String url="https://api.bithumb.com/public/transaction_history/"+sym+"?count=100";

        ArrayList<GenTxn> trds=new ArrayList<GenTxn>();
        BufferedReader br = new BufferedReader(new InputStreamReader(getHTTPis(url)));
        String inputLine;
        StringBuffer res = new StringBuffer(256*1024);
        while ((inputLine = br.readLine()) != null) {
            res.append(inputLine);
            res.append("\n");
        }
        br.close();

        JSONObject mainObj= new JSONObject(res.toString());
        JSONArray tickerary = mainObj.getJSONArray("data");
        for(int i=0;i<tickerary.length();i++){
            JSONObject bs=tickerary.getJSONObject(i);
            // Time comes from transaction_date through U.getBTMTimeString, and units_traded is the
            // amount.
            trds.add(new GenTxn(U.getBTMTimeString(bs.getString("transaction_date")),bs.getDouble("price"),bs.getDouble("units_traded")));
        }
        return trds;
    }
    private static ArrayList<GenTxn> getBFLTrd(String sym) throws Exception {
        String url="https://api.bitflyer.jp/v1/getexecutions?product_code="+sym+"&count=100";

        ArrayList<GenTxn> trds=new ArrayList<GenTxn>();
        BufferedReader br = new BufferedReader(new InputStreamReader(getHTTPis(url)));
        String inputLine;
        StringBuffer res = new StringBuffer(128*1024);
        while ((inputLine = br.readLine()) != null) {
            res.append(inputLine);
            res.append("\n");
        }
        br.close();

        // parse(String) need not consume the whole text, so anything after the seconds is ignored.
        // UTC makes the epoch result independent of the device's zone.
        SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");//Define the input Date Format
        sdformat.setTimeZone(TimeZone.getTimeZone("UTC"));

        JSONArray tickerary =new JSONArray(res.toString());
        for(int i=0;i<tickerary.length();i++){
            JSONObject bs=tickerary.getJSONObject(i);
            Date dt = sdformat.parse(bs.getString("exec_date"));  //change String into Date
            // Milliseconds become whole seconds, e.g. 1500000000123 becomes 1500000000.
            trds.add(new GenTxn(dt.getTime()/1000L,bs.getDouble("price"),bs.getDouble("size")));
        }
        return trds;
    }
    /**
     * Parses in the device's default time zone and returns epoch seconds. A malformed string is
     * printed and yields 0, so 0 marks unparsable input rather than a real time.
     */
    public static long getBTMTimeString(String time) {
        long ret=0L;
        SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try{
            ret=sdformat.parse(time).getTime()/1000L;
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }
    private static ArrayList<GenTxn> getBSTTrd(String sym) throws Exception {
        String url="https://www.bitstamp.net/api/v2/transactions/"+sym+"/";
        ArrayList<GenTxn> trds=new ArrayList<GenTxn>();
        BufferedReader br = new BufferedReader(new InputStreamReader(getHTTPis(url)));
        int BUF_LEN = 1024 * 1024;

        String inputLine;
        StringBuffer res = new StringBuffer(BUF_LEN);
        while ((inputLine = br.readLine()) != null) {
            res.append(inputLine);
            res.append("\n");
        }
        br.close();

        JSONArray tickerary =new JSONArray(res.toString());
        for(int i=0;i<tickerary.length();i++){
            JSONObject bs=tickerary.getJSONObject(i);
            // date is passed to GenTxn as a long without conversion.
            trds.add(new GenTxn(bs.getLong("date"),bs.getDouble("price"),bs.getDouble("amount")));
        }
        return trds;
    }
    private static ArrayList<GenTxn> getCNOTrd(String sym) throws Exception {
        String url="https://api.coinone.co.kr/trades?currency="+sym+"&format=json";
        ArrayList<GenTxn> trds=new ArrayList<GenTxn>();
        String inputLine;
        BufferedReader br = new BufferedReader(new InputStreamReader(getHTTPis(url)));
        StringBuffer res = new StringBuffer(1024*1024);
        while ((inputLine = br.readLine()) != null) {
            res.append(inputLine);
            res.append("\n");
        }
        br.close();

        JSONObject mainObj= new JSONObject(res.toString());
        JSONArray tickerary = mainObj.getJSONArray("completeOrders");
        int count=tickerary.length();
        // iterate in reverse order
        for(int i=0;i<count;i++){
            // Reads from the end, so the output is the response reversed: with count 3 the indices
            // read are 2, 1, 0.
            JSONObject bs=tickerary.getJSONObject(count-1-i);
            trds.add(new GenTxn(bs.getLong("timestamp"),bs.getDouble("price"),bs.getDouble("qty")));
        }
        return trds;
    }
}
