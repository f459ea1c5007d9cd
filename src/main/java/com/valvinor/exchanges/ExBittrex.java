/*
 * Fetches market data for one exchange over its public HTTP API and converts it into the app's
 * Ticker, OrderBook and chart values. One eagerly created instance is reached through getInstance.
 * getTickers locks on that instance, so one caller at a time reads and rewrites the cached ticker
 * file. It serves the file when it is fresh; otherwise it merges two requests and saves the
 * result. Candle timestamps pass through getTimeString into epoch seconds before entering TrChart.
 */
package com.valvinor.exchanges;

import android.content.Context;

import com.valvinor.global.G;
import com.valvinor.global.U;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import okhttp3.WebSocket;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExBittrex extends Exchange {
    private ExBittrex() {
    }

    private static ExBittrex me = new ExBittrex();
    public static ExBittrex getInstance(){
        return me;
    }

    @Override
    public Ticker getTicker(Context ctx, String pair) throws Exception {
            // The pair goes into the path as given. Only the last trade rate is read, so volume
            // and change stay zero.
            String url = "https://api.bittrex.com/v3/markets/"+pair+"/ticker";
            JSONObject resData = new JSONObject(getJSONString(url));
            return new Ticker(getID(),resData.getString("symbol") ,
                    resData.getDouble("lastTradeRate"), 0.0, 0, -1);
    }

    @Override
    public ArrayList<Ticker> getTickers(Context ctx) throws Exception {
        synchronized (this) {
            ArrayList<Ticker> tickers = new ArrayList<Ticker>();

            TickersCache2 cacheFile = getTickersFromFile2(ctx);
            long curr = System.currentTimeMillis() / 1000;

            // Refetch when the cache is empty or older than TICK_CACHE_TIME seconds. A file cached
            // at 950 and read at 1000 has age 50, and is served from the file only if 50 <=
            // TICK_CACHE_TIME.
            if (cacheFile.tickers.size() == 0 || curr - cacheFile.time > TICK_CACHE_TIME) {
                LOGE("BTX TICKER from HTTP!!!");
                tickers = new ArrayList<>();
                String url = "https://api.bittrex.com/v3/markets/tickers";
                JSONArray array = new JSONArray(getJSONString(url));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject ticker = (JSONObject) array.get(i);
                    String pr = ticker.getString("symbol");
                    double price = ticker.getDouble("lastTradeRate");
                    tickers.add(new Ticker(getID(), pr, price, 0.0, 0, -1));
                }

                // Summaries are joined to the tickers by symbol with a linear scan, so symbols
                // missing from the first list are ignored. A missing volume or percentChange field
                // throws, and nothing is saved.
                String urlSummery = "https://api.bittrex.com/v3/markets/summaries";
                JSONArray arraySummery = new JSONArray(getJSONString(urlSummery));
                for (int i = 0; i < arraySummery.length(); i++) {
                    JSONObject ticker = (JSONObject) arraySummery.get(i);
                    String pr = ticker.getString("symbol");
                    for (Ticker vt : tickers) {
                        if (vt.pair.equals(pr)) {
                            U.print(ticker.toString());
                            vt.volume = ticker.getDouble("volume");
                            // Markets with no volume get a change of zero instead of the reported
                            // percent.
                            if (vt.volume == 0.0)
                                vt.change = 0.0;
                            else
                                vt.change = ticker.getDouble("percentChange");
                            break;
                        }
                    }
                }

                saveTickersToFile2(ctx, curr, tickers);
                return tickers;
            } else if (curr - cacheFile.time <= TICK_CACHE_TIME) {
                LOGE("BTX TICKER from CACHE!!!");
                tickers = cacheFile.tickers;

            }

            U.print("getBTXTicker END:~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~!!!");
            return tickers;
        }
    }

    @Override
    public ArrayList<GenTxn> getChart(String pair, int timeInterval) throws Exception {
        TrChart trChart = new TrChart(timeInterval);
        long nd = System.currentTimeMillis() / 1000;

        String inter = "";
        // Intervals are bucketed by comparison. Any value other than CHART_1M that is below
        // CHART_1H uses 5-minute candles, and anything from CHART_1D up uses daily ones.
        if(timeInterval ==G.CHART_1M)inter="MINUTE_1";
        else if (timeInterval < G.CHART_1H) inter = "MINUTE_5";
        else if (timeInterval < G.CHART_1D) inter = "HOUR_1";
        else inter = "DAY_1";

        String url = "https://api.bittrex.com/v3/markets/"+pair+"/candles/"+inter+"/recent";
        U.print(url);
        JSONArray chartData = new JSONArray(getJSONString(url));

        // Candles are fed to TrChart starting from the last array element and ending with the
        // first.
        for (int i = chartData.length() - 1; i >= 0; i--) {
            JSONObject obj = chartData.getJSONObject(i);
            trChart.addTxn(getTimeString(obj.getString("startsAt")),
                    obj.getDouble("close"),obj.getDouble("volume"));
        }

        return trChart.getChart(nd,MAX_COUNT);
    }

    /**
     * Parses whole-second UTC timestamps into epoch seconds; for example, 1970-01-01T00:01:00Z
     * gives 60. A string that does not match the pattern prints the error and yields 0. A new
     * formatter per call keeps SimpleDateFormat, which holds parse state, out of shared use.
     */
    long getTimeString(String dateTime){
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        inputFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        long seconds = 0;
        try {
            seconds = inputFormat.parse(dateTime).getTime()/1000;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return seconds;
    }

    @Override
    public OrderBook getOrder(String pair) throws Exception {

            String url = "https://api.bittrex.com/v3/markets/"+pair+"/orderbook";
            JSONObject resData = new JSONObject(getJSONString(url));
            JSONArray bids = resData.getJSONArray("bid");

            OrderBook od = new OrderBook(ORDER_DEPTH);

            // At most ORDER_DEPTH levels are copied per side. When the book is shorter, the
            // remaining slots stay as OrderBook created them.
            for (int i = 0; i < ORDER_DEPTH && i < bids.length(); i++) {
                JSONObject order = bids.getJSONObject(i);
                od.mBuyPrc[i] = order.getDouble("rate");
                od.mBuyVol[i] = order.getDouble("quantity");
            }

            JSONArray asks = resData.getJSONArray("ask");

            for (int i = 0; i < ORDER_DEPTH && i < asks.length(); i++) {
                JSONObject order = asks.getJSONObject(i);
                od.mSellPrc[i] = order.getDouble("rate");
                od.mSellVol[i] = order.getDouble("quantity");
            }
            return od;


    }

    @Override
    public String getShortName() {
        return "BTX";
    }

    @Override
    public void subPair(WebSocket ws, String[] pair) {

    }

    @Override
    public int getID() {
        return G.EXID_BTX;
    }

    @Override
    public String getName() {
        return "BITTREX(BTX)";
    }

}
