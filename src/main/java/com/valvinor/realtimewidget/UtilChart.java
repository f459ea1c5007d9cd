/*
 * Builds MAX_COUNT-point price and volume charts for an exchange ID, a pair and an interval in
 * seconds. getQuickChart keeps one ChartData per exchange, pair and interval in FileDB. It either
 * patches that record's newest price from the current ticker, or rebuilds it through getChart.
 * getChart dispatches on exID, either to an exchange class or to a local fetcher here. The local
 * fetchers download JSON, feed each (time, price, volume) row into a TrChart for the interval, and
 * take MAX_COUNT entries ending now, newest first. The AWS-backed fetchers also keep their own
 * list cache in FileDB, and getAWSChartv adds recent trades from UtilTrd on top of it.
 */
package com.valvinor.realtimewidget;

import android.content.Context;

import com.valvinor.aws.AWSUtil;
import com.valvinor.exchanges.ChartData;
import com.valvinor.exchanges.ExBinance;
import com.valvinor.exchanges.ExBitfinex;
import com.valvinor.exchanges.ExBithumb;
import com.valvinor.exchanges.ExBittrex;
import com.valvinor.exchanges.ExCoinbase;
import com.valvinor.exchanges.ExHitBTC;
import com.valvinor.exchanges.ExKraken;
import com.valvinor.exchanges.ExOKEX;
import com.valvinor.exchanges.ExPoloniex;
import com.valvinor.exchanges.ExUpBit;
import com.valvinor.exchanges.ExWatch;
import com.valvinor.exchanges.GenTxn;
import com.valvinor.exchanges.Ticker;
import com.valvinor.exchanges.TrChart;
import com.valvinor.global.G;
import com.valvinor.global.U;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class UtilChart {
    /**
     * Number of points in every chart: it sizes the ChartData arrays, the requested candle counts
     * and every TrChart.getChart call.
     */
    static final int MAX_COUNT = 60;

    /**
     * Returns the cached chart when it is still in the current interval bucket, otherwise
     * refetches it. Either way the result is written back to FileDB. The price and volume arrays
     * are ordered oldest first, so index MAX_COUNT - 1 holds the newest point.
     */
    public static ChartData getQuickChart(Context mContext, int exID, String pair, int interval, boolean bForced) throws Exception {
        long timeNow = System.currentTimeMillis() / 1000;
        // Cache key combines exchange, pair and interval, so each interval of a pair is stored
        // separately.
        String key = "_cht_" + exID + "~" + pair + "~" + interval;
        ChartData cdata = FileDB.getInstance(mContext).getChart(key);
        // A stored chart with fewer than MAX_COUNT price slots is dropped, because both branches
        // below index up to MAX_COUNT - 1.
        if (cdata.aF1.length < MAX_COUNT) {
            cdata = new ChartData(0);
        }
        // Cache is used only within the same interval bucket, and then only if forced or at most
        // 20 s old. Example with interval 300, time 900 and now 1000: both fall in bucket 3. The
        // age is 100 s, so this branch runs only when bForced is set; otherwise the chart
        // refreshes.
        if ((timeNow / interval) == (cdata.time / interval) && (bForced || ((timeNow - cdata.time) <= 20))) {
            U.print("@@@@@@ Chart FILE CACHE  @@@@@@@: time:" + cdata.time + " :: " + pair);
            // On a cache hit only the newest slot gets the live ticker price; older points stay as
            // stored.
            cdata.aF1[MAX_COUNT - 1] = UtilTick.getTicker(mContext, exID, pair).price;
            // The timestamp moves forward only in fill mode, so outside it the 20-second window
            // keeps counting from the last full refresh.
            if (RTWDB.getInstance(mContext).isFill())
                cdata.time = timeNow;
        } else {
            U.print("@@@@@@ Chart REFRESH  @@@@@@@@: time:" + cdata.time + " :: " + pair);
            // The list must hold at least MAX_COUNT entries, or the get calls below throw.
            ArrayList<GenTxn> lst = getChart(mContext, exID, pair, interval);
            for (int i = 0; i < MAX_COUNT; i++) {
                // List index 0 is the newest entry, so i = 0 lands in the last array slot and the
                // arrays end up oldest first.
                cdata.aF1[MAX_COUNT - 1 - i] = lst.get(i).mPrice;
                cdata.aF2[MAX_COUNT - 1 - i] = lst.get(i).mVol;
            }
            cdata.time = timeNow;
        }
        FileDB.getInstance(mContext).saveChart(key, cdata);
        return cdata;
    }

    /**
     * Routes the request by exID and returns a newest-first list, or null for an exID with no case
     * below.
     */
    public static ArrayList<GenTxn> getChart(Context mContext, int exID, String pair, int interval) throws Exception {
        if (!G.isSupportedEx(exID)) {
            // Unsupported exchanges get a chart built from a single zero-price, zero-volume entry
            // at the current second.
            TrChart trt = new TrChart(interval);
            long timeNow = System.currentTimeMillis() / 1000;
            trt.addTxn(timeNow, 0.00000, 0);
            return trt.getChart(timeNow, MAX_COUNT);
        }

        switch (exID) {
            case G.EXID_CC:
                return getCCChart(mContext, pair, interval);
            case G.EXID_PL:
                return ExPoloniex.getInstance().getChart(pair, interval);
            case G.EXID_BF:
                return ExBitfinex.getInstance().getChart(pair, interval);
            // These two IDs share the cached AWS list fetch in getAWSChart.
            case G.EXID_CCK:
            case G.EXID_MKC:
                return getAWSChart(mContext, exID, pair, interval);
            case G.EXID_KK:
                return ExKraken.getInstance().getChart(pair, interval);
            case G.EXID_BNC:
                return ExBinance.getInstance().getChart(pair, interval);
            case G.EXID_HIT:
                return ExHitBTC.getInstance().getChart(pair, interval);
            case G.EXID_UPT:
                return ExUpBit.getInstance().getChart(pair, interval);
            case G.EXID_HUB:
                return getHUBChart(pair, interval);
            case G.EXID_CHB:
                return getCHBChart(pair, interval);
            case G.EXID_BTH:
                return ExBithumb.getInstance().getChart(pair, interval);
            case G.EXID_OKEX:
                return ExOKEX.getInstance().getChart(pair, interval);
            case G.EXID_GD:
                return ExCoinbase.getInstance().getChart(pair, interval);
            case G.EXID_BTX:
                return ExBittrex.getInstance().getChart(pair, interval);
            // BST with a 60-second interval uses trade data. Its other intervals take the same
            // route as BFL and CNO.
            case G.EXID_BST:
                if (interval == G.CHART_1M) {
                    return getBSTChart(pair, interval);
                }
                else {
                    // Fill mode picks getAWSChartv_2, which uses the AWS list and the ticker.
                    // Otherwise getAWSChartv adds recent trades to the AWS list.
                    if (RTWDB.getInstance(mContext).isFill())
                        return getAWSChartv_2(mContext, exID, pair, interval);
                    else
                        return getAWSChartv(mContext, exID, pair, interval);
                }
            case G.EXID_BFL:
            case G.EXID_CNO:
                // Same fill-mode switch as the non-1M BST case; both paths read and write the same
                // "__v_" cache key.
                if (RTWDB.getInstance(mContext).isFill())
                    return getAWSChartv_2(mContext, exID, pair, interval);
                else
                    return getAWSChartv(mContext, exID, pair, interval);

            case G.EXID_WTCH:
                return ExWatch.getInstance().getChart(pair, interval);
            default:
                return null;
        }
    }

    /**
     * Opens a GET stream with a 5-second connect timeout and a 12-second read timeout. The caller
     * owns the stream and must close it.
     */
    private static InputStream getHTTPis(String surl) throws Exception {
        URL url = new URL(surl);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        int timeoutConnection = 5000;
        urlConnection.setConnectTimeout(timeoutConnection);
        int timeoutSocket = 12000;
        urlConnection.setReadTimeout(timeoutSocket);
        return urlConnection.getInputStream();
    }

    /**
     * Reads the whole response line by line into a 1 MiB pre-sized buffer and parses it as a
     * top-level JSON array. Any non-array body throws.
     */
    private static JSONArray getJSON(String surl) throws Exception {
        BufferedReader rd = new BufferedReader(new InputStreamReader(getHTTPis(surl)));
        String line = "";
        StringBuffer jsonStr = new StringBuffer(1048576);
        try {
            while ((line = rd.readLine()) != null) {
                jsonStr.append(line);
                jsonStr.append("\n");
            }
        } finally {
            // Closing the reader in finally also closes the underlying connection stream, even
            // when reading fails.
            rd.close();
        }
        return new JSONArray(jsonStr.toString());
    }

    /**
     * Like getJSON, but it expects a JSON object and returns its "data" array. A body without that
     * key throws.
     */
    public static JSONArray getCHBChartJSON(String surl) throws Exception {
        BufferedReader rd = new BufferedReader(new InputStreamReader(getHTTPis(surl)));
        String line = "";
        StringBuffer jsonStr = new StringBuffer(1024 * 256);
        try {
            while ((line = rd.readLine()) != null) {
                jsonStr.append(line);
                jsonStr.append("\n");
            }
        } finally {
            rd.close();
        }
        JSONObject mainObj = new JSONObject(jsonStr.toString());
        return mainObj.getJSONArray("data");
    }

    /**
     * pair must split on "~" into at least three fields: field 0 is sent as e, field 1 as fsym and
     * field 2 as tsym.
     */
    private static ArrayList<GenTxn> getCCChart(Context mContext, String pair, int interval) throws Exception {
        String delims = "~";
        String[] tokens = pair.split(delims);
        String type = "histominute";
        int mult = 1;
        // Picks the coarsest endpoint whose unit divides the interval and sends the ratio as
        // aggregate. With CHART_1M = 60, a 900-second interval gives histominute with mult 15.
        if (interval < G.CHART_1H) {
            mult = interval / G.CHART_1M;
            type = "histominute";
        } else if (interval < G.CHART_1D) {
            mult = interval / G.CHART_1H;
            type = "histohour";
        } else {
            mult = interval / G.CHART_1D;
            type = "histoday";
        }

        TrChart trt = new TrChart(interval);
        long timenow = System.currentTimeMillis() / 1000;
        String urlStr = "https://min-api.carbyptoacobmpcareocm/data/" + type + "?fsym=" + tokens[1] + "&tsym=" + tokens[2] + "&limit=" + MAX_COUNT
                + "&aggregate=" + mult + "&e=" + tokens[0];
        U.print("CC:" + urlStr);
        BufferedReader rd = new BufferedReader(new InputStreamReader(getHTTPis(urlStr)));
        String line = "";
        StringBuffer jsonStr = new StringBuffer(65536);
        try {
            while ((line = rd.readLine()) != null) {
                jsonStr.append(line);
                jsonStr.append("\n");
            }
        } finally {
            rd.close();
        }

        JSONObject mainObj = new JSONObject(jsonStr.toString());

        // The value is unused, but getString throws when "Response" is absent, so a body without
        // it fails here instead of further on.
        mainObj.getString("Response");
        JSONArray anArray = mainObj.getJSONArray("Data");
        int jArraySize = anArray.length();

        for (int i = 0; i < jArraySize; i++) {
            // Walks Data from its last element backwards, so rows are added newest first.
            JSONObject jObj = anArray.getJSONObject(jArraySize - 1 - i);
            double close = jObj.getDouble("close");
            // A zero close ends the loop, so that row and all older rows are left out of the
            // chart.
            if (close == 0)
                break;
            trt.addTxn(jObj.getLong("time"), close, jObj.getDouble("volumefrom"));
        }
        ArrayList<GenTxn> lst = trt.getChart(timenow, MAX_COUNT);

        // diff patch..
        Ticker tker = UtilTick.getTicker(mContext, G.EXID_CC, pair);
        U.print("CC DIFF:" + lst.get(0).mPrice + " VS " + tker.price);
        // Overwrites the newest chart price with the live ticker price so the last point matches
        // the ticker.
        lst.get(0).mPrice = tker.price;

        return lst;
    }

    /**
     * Uses candle data for intervals above CHART_1M and raw trade history for CHART_1M.
     */
    private static ArrayList<GenTxn> getPoloChart(String pair, int interval) throws Exception {
        TrChart trt = new TrChart(interval);
        long timenow = System.currentTimeMillis() / 1000;

        String urlStr;
        JSONArray anArray;
        if (interval > G.CHART_1M) {
            urlStr = "https://poloniex.com/public?command=returnTradeHistory&currencyPair=" +
                    pair;
            U.print("POLO:" + urlStr);
            // For CHART_1H it asks for 120 half-hour candles instead of MAX_COUNT hourly ones.
            if (interval == G.CHART_1H)
                urlStr = "https://poloniex.com/public?command=returnChartData&currencyPair=" + pair + "&start=" +
                        U.getChartStartTime(timenow, 1800, 120) + "&end=9999999999&period=1800";
            else
                urlStr = "https://poloniex.com/public?command=returnChartData&currencyPair=" + pair + "&start=" +
                        U.getChartStartTime(timenow, interval, MAX_COUNT) + "&end=9999999999&period=" + interval;
            U.print("POLO:" + urlStr);
            anArray = getJSON(urlStr);
            int jArraySize = anArray.length();
            for (int i = 0; i < jArraySize; i++) {
                JSONObject jObj = (JSONObject) anArray.get(jArraySize - 1 - i);
                // Candle dates come as strings of epoch seconds and are parsed directly. Rows are
                // added from the last element backwards.
                trt.addTxn(Long.parseLong(jObj.getString("date")), jObj.getDouble("close"), jObj.getDouble("volume"));
            }
        } else {
            urlStr = "https://poloniex.com/public?command=returnTradeHistory&currencyPair=" +
                    pair + "&start=" +
                    U.getChartStartTime(timenow, interval, MAX_COUNT) + "&end=9999999999";
            anArray = getJSON(urlStr);
            int jArraySize = anArray.length();
            for (int i = 0; i < jArraySize; i++) {
                JSONObject jObj = (JSONObject) anArray.get(i);
                // Trade rows carry date text that U.getTimeString converts, with rate as price and
                // amount as volume.
                trt.addTxn(U.getTimeString(jObj.getString("date")), jObj.getDouble("rate"), jObj.getDouble("amount"));
            }
        }
        return trt.getChart(timenow, MAX_COUNT);
    }

    /**
     * Candle rows are arrays: element 0 is a millisecond timestamp (divided by 1000 here), element
     * 2 is the price and element 5 the volume.
     */
    private static ArrayList<GenTxn> getBFChart(Context mContext, String pair, int interval) throws Exception {
        TrChart trt = new TrChart(interval);
        long timenow = System.currentTimeMillis() / 1000;
        String urlStr;
        // CHART_4H requests MAX_COUNT * 4 = 240 rows instead of 60.
        if (interval == G.CHART_4H)
            urlStr = String.format("https://api.bitfinex.com/v2/candles/trade:%s:%s/hist?limit=%s",
                    U.BFgetChartInterval(interval), pair, MAX_COUNT * 4);
        else
            urlStr = String.format("https://api.bitfinex.com/v2/candles/trade:%s:%s/hist?limit=%s",
                    U.BFgetChartInterval(interval), pair, MAX_COUNT);
        U.print("BF:" + urlStr);
        JSONArray anArray = getJSON(urlStr);

        for (int i = 0; i < anArray.length(); i++) {
            trt.addTxn(((JSONArray) anArray.get(i)).getLong(0) / 1000,
                    ((JSONArray) anArray.get(i)).getDouble(2),
                    ((JSONArray) anArray.get(i)).getDouble(5));
        }
        return trt.getChart(timenow, MAX_COUNT);
    }

    /**
     * Requests candles since U.getChartStartTime for MAX_COUNT + 1 intervals. Prices and volumes
     * arrive as strings in columns 4 and 6 and are parsed with Double.parseDouble.
     */
    private static ArrayList<GenTxn> getKKChart(String pair, int interval) throws Exception {
        TrChart trt = new TrChart(interval);
        long timenow = System.currentTimeMillis() / 1000;
        String urlStr = "https://api.kraken.com/0/public/Ticker?pair=" + pair;
        U.print("KK:" + urlStr);

        urlStr = String.format("https://api.kraken.com/0/public/OHLC?pair=%s&interval=%d&since=%s", pair,
                U.KKgetChartInterval(interval),
                U.getChartStartTime(timenow, interval, MAX_COUNT + 1));
        U.print("KK:" + urlStr);
        // Parsing of this response is delegated to UtilTick.getKKChartJSON, which returns the
        // candle rows as an array.
        JSONArray anArray = UtilTick.getKKChartJSON(urlStr);
        int jArraySize = anArray.length();
        for (int i = 0; i < jArraySize; i++) {
            trt.addTxn(((JSONArray) anArray.get(jArraySize - 1 - i)).getLong(0),
                    Double.parseDouble(((JSONArray) anArray.get(jArraySize - 1 - i)).getString(4)),
                    Double.parseDouble(((JSONArray) anArray.get(jArraySize - 1 - i)).getString(6)));

        }
        return trt.getChart(timenow, MAX_COUNT);
    }

    private static ArrayList<GenTxn> getBNCChart(String pair, int interval) throws Exception {
        TrChart trt = new TrChart(interval);
        long timenow = System.currentTimeMillis() / 1000;
        // genBNCTime maps the interval to the endpoint's unit string; unlisted intervals become
        // "1h".
        String urlStr = String.format("https://www.binance.com/api/v1/klines?symbol=%s&interval=%s&limit=%d", pair,
                genBNCTime(interval), MAX_COUNT);
        JSONArray anArray = getJSON(urlStr);
        int jArraySize = anArray.length();

        for (int i = 0; i < anArray.length(); i++) {
            // Rows are read from the last element backwards; timestamps are milliseconds and
            // become seconds.
            trt.addTxn(((JSONArray) anArray.get(jArraySize - 1 - i)).getLong(0) / 1000,
                    ((JSONArray) anArray.get(jArraySize - 1 - i)).getDouble(4),
                    ((JSONArray) anArray.get(jArraySize - 1 - i)).getDouble(5));

        }
        return trt.getChart(timenow, MAX_COUNT);
    }

    private static ArrayList<GenTxn> getHITChart(String pair, int interval) throws Exception {
        TrChart trt = new TrChart(interval);
        long timenow = System.currentTimeMillis() / 1000;


        // genHITTime maps the interval to the period code; timestamps are text converted by
        // U.getTimeStringHIT.
        String urlStr = String.format("https://api.hitbtc.com/api/2/public/candles/%s?limit=%d&period=%s", pair,
                MAX_COUNT, genHITTime(interval));
        JSONArray anArray = getJSON(urlStr);
        int jArraySize = anArray.length();

        for (int i = 0; i < anArray.length(); i++) {
            JSONObject jObj = anArray.getJSONObject(jArraySize - 1 - i);
            trt.addTxn(U.getTimeStringHIT(jObj.getString("timestamp")), jObj.getDouble("close"), jObj.getDouble("volume"));

        }
        return trt.getChart(timenow, MAX_COUNT);
    }

    private static ArrayList<GenTxn> getHUBChart(String pair, int interval) throws Exception {
        TrChart trt = new TrChart(interval);
        long timenow = System.currentTimeMillis() / 1000;

        // genHUBURL picks the endpoint from the interval and pair. Column 0 is time text converted
        // by U.timeHBToUTC, column 4 is the price and column 5 the volume.
        String urlStr = genHUBURL(interval, pair);
        JSONArray anArray = getJSON(urlStr);
        int jArraySize = anArray.length();

        for (int i = 0; i < anArray.length(); i++) {
            trt.addTxn(U.timeHBToUTC(((JSONArray) anArray.get(jArraySize - 1 - i)).getString(0)),
                    ((JSONArray) anArray.get(jArraySize - 1 - i)).getDouble(4),
                    ((JSONArray) anArray.get(jArraySize - 1 - i)).getDouble(5));
        }
        return trt.getChart(timenow, MAX_COUNT);
    }

    private static ArrayList<GenTxn> getCHBChart(String pair, int interval) throws Exception {
        TrChart trt = new TrChart(interval);
        long timenow = System.currentTimeMillis() / 1000;
        // genCNYTime supplies the type string; the response is unwrapped from its "data" field by
        // getCHBChartJSON.
        String urlStr = String.format("http://api.chbtc.com/data/v1/kline?currency=%s&type=%s&size=%d", pair,
                genCNYTime(interval), MAX_COUNT);
        JSONArray anArray = getCHBChartJSON(urlStr);
        int jArraySize = anArray.length();

        for (int i = 0; i < anArray.length(); i++) {
            trt.addTxn(((JSONArray) anArray.get(jArraySize - 1 - i)).getLong(0) / 1000,
                    ((JSONArray) anArray.get(jArraySize - 1 - i)).getDouble(4),
                    ((JSONArray) anArray.get(jArraySize - 1 - i)).getDouble(5));

        }
        return trt.getChart(timenow, MAX_COUNT);
    }

    /**
     * Rows are JSON objects, added in the order received, with UTC candle time, trade price and
     * accumulated volume.
     */
    private static ArrayList<GenTxn> getUPChart(String pair, int interval) throws Exception {
        TrChart trt = new TrChart(interval);
        long timenow = System.currentTimeMillis() / 1000;

        String urlStr = genUPURL(pair, interval);
        JSONArray anArray = getJSON(urlStr);

        for (int i = 0; i < anArray.length(); i++) {
            JSONObject jObj = anArray.getJSONObject(i);
            trt.addTxn(U.getTimeStringUP(jObj.getString("candle_date_time_utc")), jObj.getDouble("trade_price"), jObj.getDouble("candle_acc_trade_volume"));
        }
        return trt.getChart(timenow, MAX_COUNT);
    }

    /**
     * One-day charts use the days endpoint. Every other interval is sent as whole minutes, so 900
     * seconds becomes minutes/15.
     */
    private static String genUPURL(String pair, int interval) {
        String url;
        if (interval == G.CHART_1D) {
            url = "https://api.upbit.com/v1/candles/days?market=" + pair + "&count=" + MAX_COUNT;
        } else {

            url = "https://api.upbit.com/v1/candles/minutes/" + interval / 60 +
                    "?market=" + pair + "&count=" + MAX_COUNT;
        }

        return url;
    }

    /**
     * Fetches up to retry times, stopping at the first response whose status is "0000". Between
     * tries it sleeps a random 0 to 999 ms.
     */
    private static ArrayList<GenTxn> getBTHChart(String pair, int interval) throws Exception {
        int retry = 2;
        TrChart trt = new TrChart(interval);
        long timenow = System.currentTimeMillis() / 1000;
        JSONObject rootObj = null;

        String urlStr = "https://api.bithumb.com/public/candlestick/" + pair + "/" + genBTHInterval(interval);
        LOGE(urlStr);
        LOGE("cur:" + timenow);
        for (int i = 0; i < retry; i++) {
            BufferedReader rd = new BufferedReader(new InputStreamReader(getHTTPis(urlStr)));
            String line = "";
            StringBuffer jsonStr = new StringBuffer(4096);
            try {
                while ((line = rd.readLine()) != null) {
                    jsonStr.append(line);
                    jsonStr.append("\n");
                }
            } finally {
                rd.close();
            }
            rootObj = new JSONObject(jsonStr.toString());
            if (rootObj.getString("status").equals("0000"))
                break;
            Thread.sleep(new Random().nextInt(1000));
        }

        // Uses the last parsed response, whichever attempt it came from.
        JSONArray anArray = rootObj.getJSONArray("data");
        int jArraySize = anArray.length();

        // Rows are added from the last element down to index 1. Each has a millisecond timestamp,
        // the price in column 2 and the volume in column 5.
        for (int i = jArraySize - 1; i > 0; i--) {
            JSONArray item = anArray.getJSONArray(i);
            trt.addTxn(item.getLong(0) / 1000,
                    item.getDouble(2),
                    item.getDouble(5));
        }
        return trt.getChart(timenow, MAX_COUNT);
    }

    private static ArrayList<GenTxn> getOKXChart(String pair, int interval) throws Exception {
        TrChart trt = new TrChart(interval);
        long timenow = System.currentTimeMillis() / 1000;
        // The interval in seconds is passed straight as granularity. Row column 0 is time text,
        // column 4 the price and column 5 the volume.
        String urlStr = String.format("https://www.okex.com" + "/api/spot/v3/instruments/" + pair + "/candles?granularity=" + interval);
        U.print("getOKXChart:" + urlStr);
        JSONArray anArray = getJSON(urlStr);
        for (int i = 0; i < anArray.length(); i++) {
            JSONArray jArray = anArray.getJSONArray(i);
            trt.addTxn(U.getTimeStringOKX(jArray.getString(0)),
                    jArray.getDouble(4),
                    jArray.getDouble(5));
        }
        return trt.getChart(timenow, MAX_COUNT);
    }

    private static ArrayList<GenTxn> getBSTChart(String pair, int interval) throws Exception {
        TrChart trt = new TrChart(interval);
        long timenow = System.currentTimeMillis() / 1000;
        // Trade rows carry epoch-second dates, with price and amount used as chart price and
        // volume.
        String urlStr = "https://www.bitstamp.net/api/v2/transactions/" + pair + "/?time=hour";
        JSONArray anArray = new JSONArray(U.getJSONString(urlStr));

        for (int i = 0; i < anArray.length(); i++) {
            JSONObject item = anArray.getJSONObject(i);
            trt.addTxn((item.getLong("date")),
                    item.getDouble("price"),
                    item.getDouble("amount"));
        }
        return trt.getChart(timenow, MAX_COUNT);
    }

    /**
     * Reuses the FileDB list when its newest entry is in the current interval bucket or later.
     * Example with interval 300 and now 1000 (bucket 3): a cached mTime of 950 is reused, while
     * 890 (bucket 2) triggers an AWS fetch.
     */
    private static ArrayList<GenTxn> getAWSChart(Context mContext, int exID, String pair, int interval) throws Exception {
        TrChart trt = new TrChart(interval);
        long timenow = System.currentTimeMillis() / 1000;
        String key = "__" + exID + pair + "_" + interval;
        ArrayList<GenTxn> lst;
        lst = FileDB.getInstance(mContext).getList(key);

        if (lst.size() > 0 && (lst.get(0).mTime / interval) >= (timenow / interval))
            U.print("GET FILE DATA lst size:" + lst.size());
        else
            lst = AWSUtil.getAWSList(mContext, exID, pair, interval);
        // The live ticker price is added as a zero-volume entry at the current second, so the
        // newest bucket always reflects the ticker.
        Ticker tker = UtilTick.getTicker(mContext, exID, pair);
        // timenow is re-read because the fetch and the ticker call above can take seconds.
        timenow = System.currentTimeMillis() / 1000;
        trt.addTxn(timenow, tker.price, 0);

        for (int i = 0; i < lst.size(); i++) {
            trt.addTxn(lst.get(i));
        }
        lst = trt.getChart(timenow, MAX_COUNT);
        // The merged MAX_COUNT list is saved, so the next call within the same bucket skips the
        // network.
        FileDB.getInstance(mContext).saveList(key, lst);
        return lst;
    }

    /**
     * Same cache rule as getAWSChart, but under a "__v_" key. A fresh AWS list starts with an
     * extra entry whose volume is held back.
     */
    private static ArrayList<GenTxn> getAWSChartv_2(Context mContext, int exID, String pair, int interval) throws Exception {
        TrChart trt = new TrChart(interval);
        long timenow = System.currentTimeMillis() / 1000;
        ArrayList<GenTxn> lst;
        String key = "__v_" + exID + pair + "_" + interval;
        double extraVol = 0;

        lst = FileDB.getInstance(mContext).getList(key);

        if (lst.size() > 0 && (lst.get(0).mTime / interval) >= (timenow / interval)) {
            U.print("GET FILE DATA BFL lst size:" + lst.size());
        } else {
            lst = AWSUtil.getAWSListv(mContext, exID, pair, interval, timenow);
            // The first fetched entry is removed so it is not charted as a point. Its volume is
            // added to the newest bucket after getChart.
            extraVol = lst.remove(0).mVol;
        }
        Ticker tker = UtilTick.getTicker(mContext, exID, pair);

        trt.addTxn(System.currentTimeMillis() / 1000, tker.price, 0);
        for (int i = 0; i < lst.size(); i++) {
            trt.addTxn(lst.get(i));
        }
        lst = trt.getChart(timenow, MAX_COUNT);

        // extraVol stays 0 on a cache hit, so cached lists are not counted twice.
        lst.get(0).mVol += extraVol;
        FileDB.getInstance(mContext).saveList(key, lst);
        return lst;
    }

    /**
     * Combines cached or AWS history with trades newer than tmStart from UtilTrd. The AWS list's
     * leading entry supplies tmStart and extra volume for the newest bucket.
     */
    private static ArrayList<GenTxn> getAWSChartv(Context mContext, int exID, String pair, int interval) throws Exception {
        TrChart trt = new TrChart(interval);
        long timenow = System.currentTimeMillis() / 1000;
        ArrayList<GenTxn> lst;
        ArrayList<GenTxn> trdLst;
        String key = "__v_" + exID + pair + "_" + interval;
        double extraVol = 0;
        long tmStart = 0;

        lst = FileDB.getInstance(mContext).getList(key);

        // How long the cache stays fresh depends on exID, and the newest cached entry must have
        // volume above 0. With timenow/60 = 1000, BTH and BFL need mTime/60 of at least 999.
        // BST and CNO need at least 950.
        if ((exID == G.EXID_BTH || exID == G.EXID_BFL) && (lst.size() > 0) && (lst.get(0).mVol > 0) && (lst.get(0).mTime / 60 >= (timenow / 60 - 1))) {
            U.print("GET FILE DATA BFL lst size:" + lst.size());
            tmStart = lst.get(0).mTime;
        } else if ((exID == G.EXID_BST || exID == G.EXID_CNO) && (lst.size() > 0) && (lst.get(0).mVol > 0) && (lst.get(0).mTime / 60 >= (timenow / 60 - 50))) {
            U.print("GET FILE DATA BST/CNO lst size:" + lst.size());
            tmStart = lst.get(0).mTime;
        } else {
            lst = AWSUtil.getAWSListv(mContext, exID, pair, interval, timenow);
            // The leading entry marks where the AWS history ends. Its time becomes tmStart and its
            // volume is carried into the newest bucket.
            GenTxn first = lst.remove(0);
            extraVol = first.mVol;
            tmStart = first.mTime;
        }

        trdLst = UtilTrd.getTrd(exID, pair);
        for (int i = 0; i < trdLst.size(); i++) {
            // Stops at the first trade not newer than tmStart, so getTrd must list trades newest
            // first or later trades are skipped.
            if (trdLst.get(i).mTime <= tmStart)
                break;
            trt.addTxn(trdLst.get(i));
        }

        for (int i = 0; i < lst.size(); i++) {
            trt.addTxn(lst.get(i));
        }

        lst = trt.getChart(timenow, MAX_COUNT);
        // extraVol is nonzero only after a fresh fetch; cached lists already include it.
        lst.get(0).mVol += extraVol;
        FileDB.getInstance(mContext).saveList(key, lst);
        return lst;
    }

    /**
     * "005" is the default, so CHART_5M and any unlisted interval use it; CHART_4H shares "060"
     * with CHART_1H.
     */
    private static String genHUBURL(int interval, String pair) {
        String key = "005";
        switch (interval) {
            case G.CHART_1M:
                key = "001";
                break;
            case G.CHART_5M:
                break;
            case G.CHART_15M:
                key = "015";
                break;
            case G.CHART_30M:
                key = "030";
                break;
            case G.CHART_4H:
            case G.CHART_1H:
                key = "060";
                break;
            case G.CHART_1D:
                key = "100";
                break;
        }
        // CNY pairs containing BTC use the btc static feed and other CNY pairs the ltc one; every
        // non-CNY pair uses the USD btc feed.
        if (pair.contains("CNY"))
            if (pair.contains("BTC"))
                return "http://api.huobi.com/staticmarket/btc_kline_" + key + "_json.js";
            else
                return "http://api.huobi.com/staticmarket/ltc_kline_" + key + "_json.js";
        else
            return "http://api.huobi.com/usdmarket/btc_kline_" + key + "_json.js";
    }

    /**
     * Prefixes chart log lines so they can be filtered from other U.print output.
     */
    static void LOGE(String str) {
        U.print("CHART:" + str);
    }

    /**
     * Unlisted intervals fall back to "1h".
     */
    private static String genBNCTime(int interval) {
        String timeStr = "1h";
        switch (interval) {
            case G.CHART_1M:
                timeStr = "1m";
                break;
            case G.CHART_5M:
                timeStr = "5m";
                break;
            case G.CHART_15M:
                timeStr = "15m";
                break;
            case G.CHART_30M:
                timeStr = "30m";
                break;
            case G.CHART_1H:
                timeStr = "1h";
                break;
            case G.CHART_4H:
                timeStr = "4h";
                break;
            case G.CHART_1D:
                timeStr = "1d";
                break;
        }
        return timeStr;
    }

    /**
     * CHART_15M is served from "5m" data and CHART_4H from "1h". Anything unlisted, as well as
     * CHART_1D, maps to "24h".
     */
    private static String genBTHInterval(int interval) {
        switch (interval) {
            case G.CHART_1M:
                return "1m";
            case G.CHART_5M:
            case G.CHART_15M:
                return "5m";
            case G.CHART_30M:
                return "30m";
            case G.CHART_1H:
            case G.CHART_4H:
                return "1h";
            case G.CHART_1D:
                return "24h";

        }
        return "24h";
    }

    /**
     * Unlisted intervals fall back to "1hour".
     */
    private static String genCNYTime(int interval) {
        String timeStr = "1hour";
        switch (interval) {
            case G.CHART_1M:
                timeStr = "1min";
                break;
            case G.CHART_5M:
                timeStr = "5min";
                break;
            case G.CHART_15M:
                timeStr = "15min";
                break;
            case G.CHART_30M:
                timeStr = "30min";
                break;
            case G.CHART_1H:
                timeStr = "1hour";
                break;
            case G.CHART_4H:
                timeStr = "4hour";
                break;
            case G.CHART_1D:
                timeStr = "1day";
                break;
        }
        return timeStr;
    }

    /**
     * Unlisted intervals fall back to "H1".
     */
    private static String genHITTime(int interval) {
        String timeStr = "H1";
        switch (interval) {
            case G.CHART_1M:
                timeStr = "M1";
                break;
            case G.CHART_5M:
                timeStr = "M5";
                break;
            case G.CHART_15M:
                timeStr = "M15";
                break;
            case G.CHART_30M:
                timeStr = "M30";
                break;
            case G.CHART_1H:
                timeStr = "H1";
                break;
            case G.CHART_4H:
                timeStr = "H4";
                break;
            case G.CHART_1D:
                timeStr = "D1";
                break;
        }
        return timeStr;
    }
}
