/*
 * Fetches Bithumb market data through its public REST API and converts it into the shared Ticker,
 * GenTxn and OrderBook types, while subPair does nothing. Ticker and chart reads retry a few
 * times: a status field of "0000" counts as success, and any other status brings a random pause
 * under a second. getTickers keeps the full ticker list in a file cache stamped with its save
 * time. It refetches when that cache is empty or older than TICK_CACHE_TIME. genBTHInterval maps
 * chart periods Bithumb lacks onto a finer candle size.
 */
package com.valvinor.exchanges;

import android.content.Context;

import com.valvinor.global.G;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import okhttp3.WebSocket;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExBithumb extends Exchange
{

    private static ExBithumb me = new ExBithumb();

    private ExBithumb()
    {
    }

    public static ExBithumb getInstance()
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
        // Get lastest price data
        JSONObject root = null;
        // At most three requests are made. An exception thrown by the request or by parsing is not
        // caught and ends the method at once.
        int retryCntMax = 3;

        for (int i=0; i<retryCntMax; i++)
        {
            LOGE("RETRY:" + i + " " + "https://api.bithumb.com/public/ticker/" + pair);
            // Random sleep under one second between retries
            String url = "https://api.bithumb.com/public/ticker/" + pair;
            root = new JSONObject(getJSONString(url));

            if (root.getString("status").equals("0000"))   // break from retry when data received,
                break;
            // This pause also runs after the last failed attempt, adding up to a second before the
            // method goes on.
            Thread.sleep(new Random().nextInt(1000));
        }

        // If no attempt returned "0000", the last reply is still read here, and a reply without a
        // "data" object makes getJSONObject throw JSONException.
        JSONObject data = root.getJSONObject("data");
        double price = data.getDouble("closing_price");
        // Single-pair volume comes from units_traded, while getTickers reads units_traded_24H.
        double volumn = data.getDouble("units_traded");
        double change = data.getDouble("fluctate_rate_24H");

        return new Ticker(getID(), pair, price, volumn, change, -1);
    }

    @Override
    public ArrayList<GenTxn> getChart(String pair, int period) throws Exception
    {
        TrChart tcdTransaction = new TrChart(period);

        long ts = System.currentTimeMillis() / 1000;
        // genBTHInterval picks the candle size. The request sends no count, so MAX_COUNT is
        // applied only later by TrChart.getChart.
        String url = "https://api.bithumb.com/public/candlestick/" + pair + "/" + genBTHInterval(period);
        LOGE(url);
        LOGE("cur:" + ts);

        JSONObject root = null;
        int retryCntMax = 2;
        for (int i=0; i<retryCntMax; i++)
        {
            root = new JSONObject(getJSONString(url));

            if (root.getString("status").equals("0000"))   // break from retry when data received,
                break;
            Thread.sleep(new Random().nextInt(1000));
        }

        JSONArray arryball = root.getJSONArray("data");
        // from latest data to old date
        for (int i=arryball.length()-1; i>=0; i--)
        {
            // Each candle is [time ms, open, close, high, low, volume], so index 2 is the close
            // and 5 the volume. With 500 entries, index 499 is added first.
            JSONArray data = arryball.getJSONArray(i);
            long time = data.getLong(0)/1000;
             double price = data.getDouble(2);
            double volume = data.getDouble(5);

            tcdTransaction.addTxn(time, price, volume);
        }

        return tcdTransaction.getChart(ts, MAX_COUNT);
    }

    @Override
    public OrderBook getOrder(String pair) throws Exception
    {
        // count limits each side to ORDER_DEPTH levels, and each level is an object with price and
        // quantity fields.
        String url = "https://api.bithumb.com/public/orderbook/" + pair + "?group_orders=1&count=" + ORDER_DEPTH;
        JSONObject root = new JSONObject(getJSONString(url));

        JSONObject data = root.getJSONObject("data");

        // Get buyOrder Data struct
        JSONArray buyArry = data.getJSONArray("bids");
        OrderBook order = new OrderBook(ORDER_DEPTH);

        for (int i=0; i<ORDER_DEPTH && i<buyArry.length(); i++)
        {
            JSONObject jbo = buyArry.getJSONObject(i);

            order.mBuyPrc[i] = jbo.getDouble("price");
            order.mBuyVol[i] = jbo.getDouble("quantity");
        }

        // Get SellOrder Data struct
        JSONArray sellArry = data.getJSONArray("asks");

        for (int i=0; i<ORDER_DEPTH && i<sellArry.length(); i++)
        {
            JSONObject jbo = sellArry.getJSONObject(i);

            order.mSellPrc[i] = jbo.getDouble("price");
            order.mSellVol[i] = jbo.getDouble("quantity");
        }

        return order;
    }

    @Override
    public ArrayList<Ticker> getTickers(Context context) throws Exception
    {
        LOGE("getBTHTickers START:~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~!!!");
        ArrayList<Ticker> arrTickers = new ArrayList<Ticker>();
        TickersCache2 tickerCache2 = getTickersFromFile2(context);
        long ts = System.currentTimeMillis() / 1000;

        // Refetches when the cache is empty or more than TICK_CACHE_TIME seconds old, so a cache
        // exactly at the limit is still used.
        if (tickerCache2.tickers.size() == 0 || (ts - tickerCache2.time) > TICK_CACHE_TIME)
        {
            LOGE("GET TICKERS FROM HTTP!!!");
            String url = "https://api.bithumb.com/public/ticker/ALL";
            JSONObject root = null;
            int retryCntMax = 2;

            for (int i=0; i<retryCntMax; i++)
            {
                root = new JSONObject(getJSONString(url));
                if (root.getString("status").equals("0000"))  // break from retry when data received,
                    break;
                Thread.sleep(new Random().nextInt(1000));
            }

            JSONObject data = root.getJSONObject("data");
            final Iterator<String> keys = data.keys();
            while(keys.hasNext())
            {
                String key = keys.next();
                // The ALL reply holds a "date" entry next to the coin objects, so it is skipped
                // before parsing.
                if (key.equals("date"))
                    continue;
                // Each coin is parsed in its own try block, so a malformed entry is logged and
                // left out while the rest are still added.
                try
                {
                    JSONObject root2 = data.getJSONObject(key);

                    double change = root2.getDouble("fluctate_rate_24H");
                    double price = root2.getDouble("closing_price");
                    double volume = root2.getDouble("units_traded_24H");

                    arrTickers.add(new Ticker(getID(), key, price, volume, change, -1));
                }
                catch (Exception e)
                {
                    LOGE("EXCEPTION:!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! " + e.getMessage());
                }
            }

            // update time and data
            saveTickersToFile2(context, ts, arrTickers);
        }
        else if ((ts - tickerCache2.time) <= TICK_CACHE_TIME)
        {
            // This branch is reached only with a non-empty cache no older than TICK_CACHE_TIME, so
            // here the cached list is always returned.
            LOGE("GET TICKERS FROM CACHE!!!");
            arrTickers = tickerCache2.tickers;
        }

        return arrTickers;
    }

    // 900 and 14400 reuse the 5m and 1h candles
    private String genBTHInterval(int iTime)
    {
        String returnT;
        switch (iTime)
        {
            case G.CHART_1M: returnT = "1m";       break;
            case G.CHART_5M:
            case G.CHART_15M: returnT = "5m";       break;
            case G.CHART_30M: returnT = "30m";      break;
            case G.CHART_1H:
            case G.CHART_4H: returnT = "1h";      break;
            // CHART_1D and any unknown period use "24h" candles.
            default: returnT = "24h";   break;
        }

        return returnT;
    }

    @Override
    public int getID()
    {
        return G.EXID_BTH;
    }

    @Override
    public String getName()
    {
        return "Bithumb(BTH)";
    }

    @Override
    public String getShortName()
    {
        return "BTH";
    }
}
