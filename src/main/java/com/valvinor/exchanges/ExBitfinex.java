/*
 * Reads Bitfinex market data: tickers, candles and order-book levels come from its public REST API
 * and are turned into the shared Ticker, GenTxn and OrderBook types, while subPair does nothing.
 * getTicker and getTickers share one file cache. getTickers refreshes that cache in bulk, and
 * getTicker first looks a pair up there. Pair names use the v2 form with a leading "t", which
 * getpairs builds and getOrder strips for the v1 order-book endpoint.
 */
package com.valvinor.exchanges;

import android.content.Context;

import com.valvinor.global.G;

import java.util.ArrayList;

import okhttp3.WebSocket;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExBitfinex extends Exchange
{
    private static ExBitfinex me = new ExBitfinex();
    private ExBitfinex()
    {
    }
    public static Exchange getInstance()
    {
        return me;
    }

    @Override
    public void subPair(WebSocket ws, String[] pairs)
    {

    }

    @Override
    public Ticker getTicker(Context context, String pair) throws Exception
    {
        //BID float Price of last highest bid
        //BID_SIZE  float Size of the last highest bid
        //ASK float Price of last lowest ask
        //ASK_SIZE  float Size of the last lowest ask
        //DAILY_CHANGE  float Amount that the last price has changed since yesterday
        //DAILY_CHANGE_PERC float Amount that the price has changed expressed in percentage terms
        //LAST_PRICE    float Price of the last trade.
        //VOLUME    float Daily volume
        //HIGH  float Daily high
        //LOW   float Daily low
        TickersCache2 tkCache2 = getTickersFromFile2(context);
        long ts = System.currentTimeMillis() / 1000;

        // Use the cached ticker while the cache is fresh, otherwise read it over REST
        if ((ts-tkCache2.time) <= TICK_CACHE_TIME)
        {
            LOGE("GET FROM CHCHE");
            for (int i=0; i<tkCache2.tickers.size(); i++)
            {
                if (pair.equals(tkCache2.tickers.get(i).pair))
                {
                    return tkCache2.tickers.get(i);
                }
            }
        }

        String url = "https://api.bitfinex.com/v2/ticker/" + pair;
        LOGE("GET FROM HTTP:" +  url);
        // The v2 ticker is a flat array in the order listed above, so index 6 is the last price, 7
        // the daily volume and 5 the change as a fraction. Multiplying by 100 gives percent, so
        // 0.0123 becomes 1.23.
        JSONArray root = new JSONArray(getJSONString(url));
        return new Ticker(getID(),
                          pair,
                          root.getDouble(6),
                          root.getDouble(7),
                          root.getDouble(5)*100,
                          -1);
    }

    @Override
    public ArrayList<GenTxn> getChart(String pair, int period) throws Exception
    {
        TrChart tcdTransaction = new TrChart(period);

        long ts = System.currentTimeMillis() / 1000;

        String url;
        // getChartInterval has no 4h case and returns "1h", so this branch asks for four hourly
        // candles per 4-hour slot, that is MAX_COUNT*4 entries.
        if (period == G.CHART_4H) {
             url = String.format("https://api.bitfinex.com/v2/candles/trade:%s:%s/hist?limit=%s",
                    getChartInterval(period), pair, MAX_COUNT*4);  // 4h period is built from 1h candles
        }
        else {
            url = String.format("https://api.bitfinex.com/v2/candles/trade:%s:%s/hist?limit=%s",
                    getChartInterval(period), pair, MAX_COUNT);
        }
        LOGE("BF:" + url);
        JSONArray root = new JSONArray(getJSONString(url));

        for(int i=0; i<root.length(); i++)
        {
            // Each candle is [time ms, open, close, high, low, volume], so index 2 is the close
            // and 5 the volume. Entries are added in the order received, without the reversal the
            // Binance version applies.
            tcdTransaction.addTxn(((JSONArray) root.get(i)).getLong(0)/1000,  // ts
                                  ((JSONArray) root.get(i)).getDouble(2),     //price
                                  ((JSONArray) root.get(i)).getDouble(5)); // volume
        }

        return tcdTransaction.getChart(ts, MAX_COUNT);
    }

    @Override
    public OrderBook getOrder(String pair) throws Exception
    {
        // replaceFirst drops the first lowercase t, which for names built by getpairs is the v2
        // prefix: "tBTCUSD" becomes "BTCUSD".
        String url = "https://api.bitfinex.com/v1/book/" + pair.replaceFirst("t", "") +
                     "?limit_bids=" + ORDER_DEPTH +
                     "&limit_asks=" + ORDER_DEPTH;

        OrderBook order = new OrderBook(ORDER_DEPTH);

        JSONObject root = new JSONObject(getJSONString(url));

        JSONArray arryBuy = root.getJSONArray("bids");
        // v1 book levels are objects with price and amount fields; the loop stops at ORDER_DEPTH
        // or at the end of the reply, whichever comes first.
        for (int i=0; i<ORDER_DEPTH && i<arryBuy.length(); i++)
        {
            JSONObject jbo = arryBuy.getJSONObject(i);

            order.mBuyPrc[i] = jbo.getDouble("price");
            order.mBuyVol[i] = jbo.getDouble("amount");
        }

        JSONArray arrySell = root.getJSONArray("asks");
        for (int i=0; i<ORDER_DEPTH && i<arrySell.length(); i++)
        {
            JSONObject jbo = arrySell.getJSONObject(i);

            order.mSellPrc[i] = jbo.getDouble("price");
            order.mSellVol[i] = jbo.getDouble("amount");
        }

        return order;
    }

    @Override
    public ArrayList<Ticker> getTickers(Context context) throws Exception
    {
        ArrayList<Ticker> arrTickers = new ArrayList<Ticker>();
        TickersCache2 tkCache2 = getTickersFromFile2(context);
        long ts = System.currentTimeMillis() / 1000;

        // The test is a strict <, so a cache exactly TICK_CACHE_TIME old counts as fresh in
        // getTicker but stale here.
        if ((tkCache2.tickers.size() > 0) && ((ts - tkCache2.time) < TICK_CACHE_TIME)) {
            LOGE("GET FROM CACHE");
            arrTickers = tkCache2.tickers;
        }
        else
        {
            String strSymbols;

            // Each refresh below saves a new time, so the symbol list is fetched again only when
            // none is cached or when no refresh has happened for a full day (86400 seconds).
            if ((tkCache2.tickers.size() == 0) || ((ts-tkCache2.time) >= 24*60*60))  // 캐시가 없거나 24시간 이상 증가되었을 때, pair 리스트를 한번만 읽어 온다
            {
                LOGE("GET FROM HTTP: SYMBOL");
                strSymbols =  getpairs(context);
            }
            else // 캐시가 있고, 24시간이 안 지났으면
            {
                 LOGE("GET SYMBOL FROM CACHE");
                strSymbols = "";
                // Rebuilds the symbol list from the cached pairs and leaves the trailing comma on,
                // for example "tBTCUSD,tETHUSD,".
                for (int i = 0; i < tkCache2.tickers.size(); i++) {
                    strSymbols += tkCache2.tickers.get(i).pair + ",";
                }
            }

            LOGE("GET FROM HTTP: TICKERS");
            String url = "https://api.bitfinex.com/v2/tickers?symbols=" + strSymbols;
            JSONArray root = new JSONArray(getJSONString(url));
            for (int i = 0; i < root.length(); i++) {
                // Each v2 tickers entry starts with the symbol, so its fields sit one place later
                // than in getTicker: 7 is the last price and 6 the change fraction. Unlike the
                // Binance version, zero prices are kept.
                JSONArray obj = root.getJSONArray(i);
                String pair = obj.getString(0);
                double price = obj.getDouble(7);
                double change = obj.getDouble(6) * 100;
                arrTickers.add(new Ticker(getID(), pair, price, 0, change, -1));
            }
            // Only the pairs present in the reply are saved, so a later symbol list rebuilt from
            // the cache holds just those pairs.
            saveTickersToFile2(context, ts, arrTickers);
        }
        return arrTickers;
    }

    private String getpairs(Context context) throws Exception
    {
        String url = "https://api.bitfinex.com/v1/symbols";

        LOGE("getPairs:" +  url);
        JSONArray root = new JSONArray(getJSONString(url));
        String pairsUrl = "";
        for (int i=0; i<root.length(); i++)
        {
            // v1 symbols are lowercase and have no prefix, so "btcusd" becomes "tBTCUSD,".
            String pair = root.getString(i).toUpperCase();
            pairsUrl += "t" + pair + ",";
        }
        // Cuts off the final comma. An empty symbol list makes substring(0, -1) throw
        // StringIndexOutOfBoundsException.
        return pairsUrl.substring(0, pairsUrl.length()-1);
    }

    private String getChartInterval(int iPeriod)
    {
        // Bitfinex writes the day interval as "1D". CHART_4H and any unknown period fall back to
        // "1h".
        if (iPeriod == G.CHART_1M)
            return "1m";
        else if (iPeriod == G.CHART_5M)
            return "5m";
        else if (iPeriod == G.CHART_15M)
            return "15m";
        else if (iPeriod == G.CHART_30M)
            return "30m";
        else if (iPeriod == G.CHART_1H)
            return "1h";
        else if (iPeriod == G.CHART_1D)
            return "1D";
        else
            return "1h";
    }

    @Override
    public int getID()
    {
        return G.EXID_BF;
    }

    @Override
    public String getName()
    {
        return "Bitfinex(BF)";
    }

    @Override
    public String getShortName()
    {
        return "BF";
    }
}
