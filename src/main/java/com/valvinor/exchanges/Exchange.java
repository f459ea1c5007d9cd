/*
 * Defines the contract each exchange adapter implements, along with the plumbing they share. That
 * plumbing covers blocking HTTP GETs that return the body as text, a serialized tickers cache file
 * per exchange, WebSocket helpers and a trade listener. Subclasses read TICK_CACHE_TIME,
 * ORDER_DEPTH and MAX_COUNT as per-instance settings. getPairs widens the cache window only for
 * the length of one getTickers call.
 */
package com.valvinor.exchanges;

import android.content.Context;
import android.util.Log;

import com.valvinor.global.U;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Random;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public abstract class Exchange {
    /**
     * Prefix of the cache file name; changing it leaves earlier files unread, because lookups then
     * use the new name.
     */
    final String f_tk_ver = "_tk_2_";

    public ArrayList<Ticker> getPairs(Context ctx) throws Exception {
        // nextInt(5) adds 0 to 4 hours, so the window runs from 129600 to 144000 seconds (36 to 40
        // hours); the finally block restores 5 even if getTickers throws.
        TICK_CACHE_TIME = 129600 + (new Random()).nextInt(5) * 3600; // 1.5 day
        ArrayList<Ticker> pairs;
        try {
            pairs = getTickers(ctx);
        } finally {
            TICK_CACHE_TIME = 5;
        }
        return pairs;
    }

    public abstract int getID();

    public abstract String getName();

    public abstract String getShortName();

    public abstract Ticker getTicker(Context ctx, String s) throws Exception;

    public abstract ArrayList<GenTxn> getChart(String s, int period) throws Exception;

    public abstract OrderBook getOrder(String s) throws Exception;

    public abstract void subPair(WebSocket webSocket, String[] symbols);

    public WebSocket wsOpen() {
        return null;
    }

    public void wsClose(WebSocket webSocket) {
        if (webSocket != null)
            webSocket.close(1000, "BYE!");
    }

    public abstract ArrayList<Ticker> getTickers(Context ctx) throws Exception;

    public String getAssets(Context ctx) throws Exception {
        return null;
    }

    /**
     * Builds a new client for each call and runs the request synchronously on the caller's thread,
     * which on Android must not be the main thread.
     */
    String getJSONString(String url) throws IOException {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();
        Response response = client.newCall(request).execute();
        return response.body().string();
    }

    int TICK_CACHE_TIME = 5;      // sec
    int ORDER_DEPTH = 7;
    int MAX_COUNT = 60;

    OnTradeUpdateListener mListener = null;
    WebSocket mWS;

    /**
     * Returns whatever the cache file holds, regardless of its age.
     */
    public final synchronized ArrayList<Ticker> getTickersDB(Context ctx) {
        TickersCache2 tc = getTickersFromFile2(ctx);
        return tc.tickers;
    }

    public void setTradeUpdateListener(OnTradeUpdateListener listener) {
        mListener = listener;
    }

    public interface OnTradeUpdateListener {
        void OnTrade(String sym, double price);
    }

    /**
     * Opens the socket asynchronously with the given listener, keeps it in mWS, and then shuts
     * down the client's dispatcher executor.
     */
    WebSocket wsOpenInt(String url, WebSocketListener listener) {
        OkHttpClient client = new OkHttpClient();
        mWS = client.newWebSocket(new Request.Builder().url(url).build(), listener);
        client.dispatcher().executorService().shutdown();
        return mWS;
    }

    void LOGE(String str) {
        Log.e(this.getClass().getSimpleName(), str);
    }

    void saveTickersToFile2(Context ctx, long ts, ArrayList<Ticker> tks) {

        TickersCache2 chartCache = new TickersCache2();
        chartCache.time = ts;
        chartCache.tickers = tks;

        try {
            // The file name is the prefix plus the short name, for example _tk_2_OKX, in
            // app-private storage; any failure is only printed.
            FileOutputStream fileOut = ctx.openFileOutput(f_tk_ver + getShortName(), Context.MODE_PRIVATE);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(chartCache);
            out.close();
            fileOut.close();

            LOGE("saveTicker:" + ctx.getFilesDir() + "/" + f_tk_ver + getShortName()
                    + " time:" + chartCache.time);

        } catch (Exception e) {
            U.print(e.toString());
        }
    }

    /**
     * When the file is missing or cannot be read, a newly constructed TickersCache2 is returned
     * instead of throwing.
     */
    TickersCache2 getTickersFromFile2(Context ctx) {
        TickersCache2 chartCache = new TickersCache2();
        try {
            File file = new File(ctx.getFilesDir() + "/" + f_tk_ver + getShortName());
            if (file.exists()) {
                FileInputStream fileIn = ctx.openFileInput(f_tk_ver + getShortName());
                ObjectInputStream in = new ObjectInputStream(fileIn);
                // Reads back the object written by saveTickersToFile2, and any deserialization
                // failure falls through to the default instance.
                chartCache = (TickersCache2) in.readObject();
                in.close();
                fileIn.close();
            } else {
                LOGE("ChartData not Exist:" + ctx.getFilesDir() + "/" + f_tk_ver + getShortName());
            }
        } catch (Exception e) {
            LOGE("@@@@@@@@@@@ EXCEPTION :" + e.toString());
        }
        return chartCache;
    }
}
