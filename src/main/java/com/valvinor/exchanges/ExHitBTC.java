/*
 * Fetches prices, candles and order books for one exchange over its public HTTP API and maps them
 * into Ticker, TrChart and OrderBook values through one eagerly created instance. getTickers
 * refreshes a file-backed ticker cache when it is empty or older than TICK_CACHE_TIME. getTicker
 * checks that same cache first and falls back to a per-pair request. Percent change is computed
 * locally from the last and open prices. genHITTime translates the app's chart interval constants
 * into the period codes sent with candle requests.
 */
package com.valvinor.exchanges;

import android.content.Context;

import com.valvinor.global.G;
import com.valvinor.global.U;

import java.util.ArrayList;

import okhttp3.WebSocket;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExHitBTC extends Exchange {

    private ExHitBTC(){}
    private static ExHitBTC me = new ExHitBTC();
    public static ExHitBTC getInstance(){
        return me;
    }

    @Override
    public Ticker getTicker(Context ctx, String pair) throws Exception {

        TickersCache2 cacheFile = getTickersFromFile2(ctx);
        long curr = System.currentTimeMillis() / 1000;
        // A fresh cache is searched linearly for the pair. An empty, stale or non-matching cache
        // falls through to a single-pair request.
        if(curr - cacheFile.time <= TICK_CACHE_TIME) {
            LOGE("GET FROM CACHE pair:"+pair);
            for (int i=0;i<cacheFile.tickers.size();i++){
                if (pair.equals(cacheFile.tickers.get(i).pair)) {
                    return cacheFile.tickers.get(i);
                }
            }
        }


        String url = "https://api.hitbtc.com/api/2/public/ticker/"+pair;
        JSONObject resData = new JSONObject(getJSONString(url));
        LOGE("GET FROM HTTP:"+url);

        double price = resData.getDouble("last");
        double open = price;
        double change = 0f;

        // A null open leaves open equal to the price, so change is 0. For example, last 110 and
        // open 100 give (110-100)*100/100 = 10.0. An open of 0 yields an infinite or NaN change,
        // because double division does not throw.
        if(!resData.isNull("open"))
            open = resData.getDouble("open");

        change = (price - open) * 100 / open;

        return new Ticker(getID(),pair, price, 0,change, -1);
    }

    //해당 거래소에서 하나의 암호화폐 종류에 대한 차트 정보를 얻기 위한 함수
    @Override
    public ArrayList<GenTxn> getChart(String pair, int timeInterval) throws Exception {

        TrChart trChart = new TrChart(timeInterval);
        long nd = System.currentTimeMillis() / 1000;
        // The query asks for MAX_COUNT candles sorted descending, and rows are added to TrChart in
        // the order received.
        String url =  String.format("https://api.hitbtc.com/api/2/public/candles/%s?limit=%d&period=%s&sort=DESC", pair,MAX_COUNT,genHITTime(timeInterval));
        JSONArray chartData =  new JSONArray(getJSONString(url));

        for (int i = 0; i <chartData.length() ; i++) {
            JSONObject obj = chartData.getJSONObject(i);
            trChart.addTxn(U.getTimeStringHIT(obj.getString("timestamp")),
                    obj.getDouble("close"), obj.getDouble("volume"));
        }


        return trChart.getChart(nd,MAX_COUNT);
    }

    //해당 거래소에서 하나의 암호화폐 종류에 대한 매도, 매수 주문 정보를 얻기 위한 함수
    @Override
    public OrderBook getOrder(String pair) throws Exception {

        String url = "https://api.hitbtc.com/api/2/public/orderbook/"+pair;
        OrderBook od = new OrderBook(ORDER_DEPTH);
        JSONObject resData = new JSONObject(getJSONString(url));
        JSONArray bids = resData.getJSONArray("bid");

        // Bid and ask entries are objects with price and size, and at most ORDER_DEPTH levels per
        // side are copied.
        for (int i = 0; i < ORDER_DEPTH && i < bids.length(); i++) {
            JSONObject bid = bids.getJSONObject(i);
            od.mBuyPrc[i] = bid.getDouble("price");
            od.mBuyVol[i] = bid.getDouble("size");
        }

        JSONArray asks = resData.getJSONArray("ask");

        for (int i = 0; i < ORDER_DEPTH && i < asks.length(); i++) {
            JSONObject ask = asks.getJSONObject(i);
            od.mSellPrc[i] = ask.getDouble("price");
            od.mSellVol[i] = ask.getDouble("size");
        }

        return od;
    }

    @Override
    public ArrayList<Ticker> getTickers(Context ctx) throws Exception {

        ArrayList<Ticker> tickers = new ArrayList<Ticker>();

        TickersCache2 cacheFile = getTickersFromFile2(ctx);
        long curr = System.currentTimeMillis() / 1000;
        if(cacheFile.tickers.size() == 0 || curr - cacheFile.time > TICK_CACHE_TIME){
            LOGE("GET FROM HTTP");
            String url = "https://api.hitbtc.com/api/2/public/ticker";
            JSONArray resData = new JSONArray(getJSONString(url));


            for(int i = 0;i < resData.length();i++){
                JSONObject o = (JSONObject)resData.get(i);
                // Each entry has its own try block, so a malformed entry is logged and skipped and
                // one bad symbol does not abort the list. Zero-priced entries are dropped before
                // parsing further.
                try {
                    double price = o.getDouble("last");
                    if(price == 0)
                        continue;
                    String p = o.getString("symbol");

                    double open = price;
                    double change = 0.0;

                    if(!o.isNull("open"))
                        open = o.getDouble("open");

                    change = (price - open) *100 / open;


                    double vol = 0f;

                    Ticker t = new Ticker(getID(),p , price, vol,change, -1);

                    tickers.add(t);
                }catch (Exception e){
                    LOGE(o.toString());
                }
            }
            // The list is saved with the fetch time. Calls within TICK_CACHE_TIME, including
            // getTicker, then read it from the file.
            saveTickersToFile2(ctx,curr,tickers);
        }else {
            LOGE("HIT TICKER from CACHE!!!");
            return cacheFile.tickers;
        }

        return tickers;
    }

    //거래소 이름을 돌려줌
    @Override
    public String getName() {return "HitBTC(HIT)"; }
    @Override
    public String getShortName() {
        return "HIT";
    }


    @Override
    public void subPair(WebSocket ws, String[] pair) {

    }


    // 거래소 고유의 ID를 돌려줌
    @Override
    public int getID() {
        return G.EXID_HIT;
    }


    /**
     * Maps the seven chart constants to period codes. Any other value falls back to H1, the same
     * code as CHART_1H.
     */
    static private String genHITTime(int time){
        String ret = "H1";

        switch (time){
            case G.CHART_1M:
                ret = "M1";
                break;
            case G.CHART_5M:
                ret = "M5";
                break;
            case G.CHART_15M:
                ret = "M15";
                break;
            case G.CHART_30M:
                ret = "M30";
                break;
            case G.CHART_1H:
                ret = "H1";
                break;
            case G.CHART_4H:
                ret = "H4";
                break;
            case G.CHART_1D:
                ret = "D1";
                break;

        }

        return ret;
    }

}
