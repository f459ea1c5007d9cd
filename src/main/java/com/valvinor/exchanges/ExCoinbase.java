/*
 * Reads prices, candles and order books for one exchange from its public HTTP API and maps them
 * into Ticker, TrChart and OrderBook values. The class is a singleton reached through getInstance.
 * Each data method makes one blocking request through getJSONString and parses the reply with
 * org.json, letting JSON and I/O errors propagate to the caller. No cache or shared state is kept
 * between calls.
 */
package com.valvinor.exchanges;

import android.content.Context;

import com.valvinor.global.G;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.WebSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExCoinbase extends Exchange {
    private  ExCoinbase(){}
    private static ExCoinbase me = new ExCoinbase();
    public static ExCoinbase getInstance(){
        return me;
    }

    //해당 거래소에서 거래되는 하나의 종류의 암호화폐 가격 정보 토드라인을 얻는 함수
    @Override
    public Ticker getTicker(Context ctx, String pair) throws IOException, JSONException {

        // Only the price is read; volume and change stay zero, and the pair echoes the argument.
        String url = "https://api.pro.coinbase.com/products/"+pair+"/ticker";
        JSONObject resData = new JSONObject(getJSONString(url));

        double prc = resData.getDouble("price");
        double vol = 0;
        double change = 0;

        return new Ticker(getID(),pair , prc, vol, change, -1);
    }

    @Override
    public ArrayList<Ticker> getTickers(Context ctx) throws Exception {
        String url = "https://api.pro.coinbase.com/products";
        JSONArray resData = new JSONArray(getJSONString(url));
        String pairs="";
        for (int i = 0; i < resData.length(); i++) {
            pairs +=resData.getJSONObject(i).getString("id")+",";
        }
        return null;
    }

    //해당 거래소에서 하나의 암호화폐 종류에 대한 차트 정보를 얻기 위한 함수
    @Override
    public ArrayList<GenTxn> getChart(String pair, int timeInterval) throws Exception {

        TrChart trChart = new TrChart(timeInterval);
        long nd = System.currentTimeMillis() / 1000;

        // 변환

        int interval = timeInterval;
        // Four-hour requests fall back to hourly candles and thirty-minute requests to
        // fifteen-minute ones. Every other value is sent unchanged as the granularity parameter.
        if (timeInterval == G.CHART_4H)
            interval = G.CHART_1H;
        else if (interval == G.CHART_30M)
            interval = G.CHART_15M;


        String url = "https://api.pro.coinbase.com/products/" + pair + "/candles?granularity=" + interval;

        JSONArray chartData = new JSONArray(getJSONString(url));

        // Each row is an array read by position: element 0 is the time, element 4 goes in as the
        // price and element 5 as the volume. Both numbers are taken as strings and parsed, and
        // rows are added in response order.
        for (int i = 0; i <chartData.length() ; i++) {
            trChart.addTxn(((JSONArray)chartData.get(i)).getLong(0),
                    Double.parseDouble(((JSONArray)chartData.get(i)).getString(4)),Double.parseDouble(((JSONArray)chartData.get(i)).getString(5)));
        }

        return trChart.getChart(nd,MAX_COUNT);
    }




    //해당 거래소에서 하나의 암호화폐 종류에 대한 매도, 매수 주문 정보를 얻기 위한 함수
    @Override
    public OrderBook getOrder(String pair) throws Exception {

        String url = "https://api.pro.coinbase.com/products/" + pair + "/book?level=2";
        JSONObject resData = new JSONObject(getJSONString(url));

        OrderBook od = new OrderBook(ORDER_DEPTH);

        JSONArray bids = resData.getJSONArray("bids");



        // Level-2 entries are arrays whose first two elements are price and size, and only the
        // first ORDER_DEPTH per side are kept.
        for (int i = 0; i < ORDER_DEPTH && i < bids.length(); i++) {
            JSONArray order = bids.getJSONArray(i);
            od.mBuyPrc[i] = order.getDouble(0);
            od.mBuyVol[i] = order.getDouble(1);
        }

        JSONArray asks = resData.getJSONArray("asks");




        for (int i = 0; i < ORDER_DEPTH && i < asks.length(); i++) {
            JSONArray order = asks.getJSONArray(i);
            od.mSellPrc[i] = order.getDouble(0);
            od.mSellVol[i] = order.getDouble(1);
        }
        return od;
    }

    // 거래소 고유의 ID를 돌려줌
    @Override
    public int getID() {
        return G.EXID_GD;
    }

    //거래소 이름을 돌려줌
    @Override
    public String getName() {
        return "Coinbase(CBS)";
    }
    @Override
    public String getShortName() {
        return "(CBS)";
    }


    @Override
    public void subPair(WebSocket ws, String[] pair) {

    }


}
