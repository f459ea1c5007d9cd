/*
 * Connects the app to Binance: one shared instance fetches tickers, candles and order-book depth
 * over REST and opens a trade-stream WebSocket. REST replies are parsed with org.json into the
 * shared Ticker, OrderBook and GenTxn types, so callers get the same shapes from every exchange.
 * getTickers keeps the full ticker list in a file cache that it reads and rewrites. It is
 * synchronized, so overlapping calls on this one instance run one at a time. Chart data is put in
 * newest-first order before TrChart builds the returned series from it.
 */
package com.valvinor.exchanges;

import android.content.Context;

import com.valvinor.global.G;

import java.util.ArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExBinance extends Exchange
{
    /**
     * Created eagerly; the private constructor below leaves getInstance as the only way to reach
     * it.
     */
    private static ExBinance me = new ExBinance();
    private ExBinance()
    {
    }
    public static Exchange getInstance()
    {
        return me;
    }

    @Override
    public WebSocket wsOpen()
    {
        // Opens the combined-stream endpoint through the base class's wsOpenInt and returns that
        // socket; all incoming traffic goes to the anonymous listener below.
        WebSocket ws = wsOpenInt("wss://stream.binance.com:9443/stream?streams=trade", new WebSocketListener()
        {
            @Override
            public void onOpen(WebSocket webSocket, Response response)
            {
                LOGE("onOpen");
            }

            @Override
            public void onMessage(WebSocket webSocket, String text)
            {
                // Each text frame is logged and, when a listener is registered, reported through
                // OnTrade with an empty pair and a zero value; the frame's text is not parsed
                // here.
                LOGE("MESSAGE 1:" + text);
                if (mListener != null)
                    mListener.OnTrade("",0);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes)
            {
                LOGE("MESSAGE 2:" + bytes);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason)
            {
                // Answers the peer's close with status 1000, the WebSocket normal-closure code,
                // then cancel() drops the connection at once instead of waiting for the close
                // handshake to finish.
                webSocket.close(1000, null);
                webSocket.cancel();
                LOGE("CLOSE: " + code + " " + reason);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason)
            {

            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response)
            {

            }
        });
        return ws;
    }

    @Override
    public void subPair(WebSocket ws, String[] pairs)
    {
        ws.send("BTC");
    }

    @Override
    public Ticker getTicker(Context context, String pair) throws Exception
    {
        // Get lastest price data
        String url = "https://api.binance.com/api/v3/ticker/24hr?symbol=" + pair;
        // The 24hr reply is a single JSON object; org.json's getDouble also parses the numeric
        // strings Binance sends for lastPrice and priceChangePercent.
        JSONObject root = new JSONObject(getJSONString(url));

        // Volume is left at 0, since only the last price and the percent change are read from the
        // reply.
        Ticker ti = new Ticker(getID(),
                               pair,
                               root.getDouble("lastPrice"),
                               0,
                               root.getDouble("priceChangePercent"),
                               -1);

        return ti;
    }

    @Override
    public ArrayList<GenTxn> getChart(String pair, int period) throws Exception
    {
        TrChart tcdTransaction = new TrChart(period);

        long ts = System.currentTimeMillis() / 1000;
        // genBNCTime turns the period into Binance interval text and MAX_COUNT caps how many
        // klines come back; ts is taken before the request and later handed to TrChart.getChart.
        String url = String.format("https://www.binance.com/api/v1/klines?symbol=%s&interval=%s&limit=%d",
                                   pair, 
                                   genBNCTime(period),
                                   MAX_COUNT);
        JSONArray root = new JSONArray(getJSONString(url));

        // klines come oldest first, so walk them from the newest
        int count = root.length();
        for(int i=0; i<root.length(); i++)
        {
            // Each kline is an array whose index 0 is the open time in milliseconds, 4 the close
            // price and 5 the volume; dividing by 1000 gives seconds. With count 3, i = 0 reads
            // entry 2, the newest.
            tcdTransaction.addTxn(((JSONArray) root.get(count-1-i)).getLong(0)/1000,  // ts
                                  ((JSONArray) root.get(count-1-i)).getDouble(4),    //price
                                  ((JSONArray) root.get(count-1-i)).getDouble(5)); // volume
        }

        return tcdTransaction.getChart(ts, MAX_COUNT);
    }

    @Override
    public OrderBook getOrder(String pair) throws Exception
    {
        // Asks for 10 levels per side; the loops below copy at most ORDER_DEPTH of them.
        String url = "https://www.binance.com/api/v1/depth?symbol=" + pair + "&limit=10";
        JSONObject root = new JSONObject(getJSONString(url));

        JSONArray buyArry = root.getJSONArray("bids");
        OrderBook order = new OrderBook(ORDER_DEPTH);
        // Both bounds are needed: ORDER_DEPTH sizes the OrderBook arrays, and the reply may hold
        // fewer levels. Each level is a [price, quantity] array.
        for (int i=0; i<ORDER_DEPTH && i<buyArry.length(); i++)
        {
            JSONArray arry = buyArry.getJSONArray(i);
            order.mBuyPrc[i] = arry.getDouble(0);
            order.mBuyVol[i] = arry.getDouble(1);
        }

        JSONArray sellArry = root.getJSONArray("asks");
        for (int i=0; i<ORDER_DEPTH && i<sellArry.length(); i++)
        {
            JSONArray arry = sellArry.getJSONArray(i);
            order.mSellPrc[i] = arry.getDouble(0);
            order.mSellVol[i] = arry.getDouble(1);
        }

        return order;
    }

    @Override
    public synchronized ArrayList<Ticker> getTickers(Context context) throws Exception
    {
        ArrayList<Ticker> arrTickers = new ArrayList<Ticker>();
        // The file cache returns the last saved list together with its save time in seconds.
        TickersCache2 tkCahce2 = getTickersFromFile2(context);
        long ts = System.currentTimeMillis() / 1000;

        LOGE("BNC TICKER from HTTP getTickers size:" + tkCahce2.tickers.size() +" cur:" + ts + " dbtime:" + tkCahce2.time);
        // The cache is served only when it is non-empty and at most TICK_CACHE_TIME seconds old.
        // For example, with a limit of 60, a list saved at 1000 is reused through 1060 and
        // refetched at 1061.
        if (tkCahce2.tickers.size() != 0 && (ts - tkCahce2.time) <= TICK_CACHE_TIME)
        {
            LOGE("BNC TICKER from CACHE!!!");
            arrTickers = tkCahce2.tickers;
            return arrTickers;
        }


        String url = "https://api.binance.com/api/v3/ticker/24hr";

        LOGE("BNC TICKER from HTTP getTickers:" +  url);
        JSONArray root = new JSONArray(getJSONString(url));
        // One request returns the 24-hour statistics for every symbol, so a single loop fills the
        // whole list.
        for(int i=0; i<root.length(); i++)
        {
            JSONObject obj = root.getJSONObject(i);
            String symbol = obj.getString("symbol");
            double price = obj.getDouble("lastPrice");
            double change = obj.getDouble("priceChangePercent");
            // Skip pairs without a price
            if (price > 0)
                arrTickers.add(new Ticker(getID(), symbol, price, 0, change, -1));
        }
        // Saves with the ts taken before the request, so the cache age counts from that moment.
        saveTickersToFile2(context, ts, arrTickers);

        return arrTickers;
    }

    // Binance kline interval for a period in seconds
    private static String genBNCTime(int period)
    {
        String timeInterval;

        // CHART_4H is supported here. Any period without a case falls back to "1h".
        switch (period)
        {
            case G.CHART_1M:
                timeInterval = "1m";
                break;
            case G.CHART_5M:
                timeInterval = "5m";
                break;
            case G.CHART_15M:
                timeInterval = "15m";
                break;
            case G.CHART_30M:
                timeInterval = "30m";
                break;
            case G.CHART_1H:
                timeInterval = "1h";
                break;
            case G.CHART_4H:
                timeInterval = "4h";
                break;
            case G.CHART_1D:
                timeInterval = "1d";
                break;
            default:
                timeInterval = "1h";
                break;
        }

        return timeInterval;
    }

    @Override
    public int getID()
    {
        return G.EXID_BNC;
    }

    @Override
    public String getName()
    {
        return "Binance(BNC)";
    }

    @Override
    public String getShortName()
    {
        return "BNC";
    }
}
