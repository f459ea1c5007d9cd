/*
 * Turns an exchange number and a pair name into live Ticker values, either by handing off to the
 * Ex* singletons and the UtilTickPL and UtilTickUP helpers or by calling a public JSON endpoint
 * directly. Each direct fetcher follows the same path: getHTTPis opens the connection, the whole
 * body is read line by line into a StringBuffer, the reader is closed in a finally block, and the
 * text is parsed with org.json into one Ticker or a list of them. The dispatchers getTickers,
 * getTicker and getTickersFromDB hold no state of their own, so calls can come in any order.
 * initTickCache then flattens a fetched list into parallel arrays for later lookup.
 */
package com.valvinor.realtimewidget;

import android.content.Context;

import com.valvinor.exchanges.EXUtil;
import com.valvinor.exchanges.ExBinance;
import com.valvinor.exchanges.ExBitfinex;
import com.valvinor.exchanges.ExBithumb;
import com.valvinor.exchanges.ExBittrex;
import com.valvinor.exchanges.ExCoinbase;
import com.valvinor.exchanges.ExHitBTC;
import com.valvinor.exchanges.ExOKEX;
import com.valvinor.exchanges.ExPoloniex;
import com.valvinor.exchanges.ExWatch;
import com.valvinor.exchanges.Ticker;
import com.valvinor.global.G;
import com.valvinor.global.U;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class UtilTick {
	
	/**
	 * Default cache window for ticker data, paired with the symbol window below.
	 */
	public static final int TICK_CACHE_TIME = 5;
	/**
	 * Symbol cache window, worked out as 60 * 60 * 2 = 7200 in the same unit as the tick window.
	 */
	public static final int SYM_CACHE_TIME = 60 * 60 * 2;

	/**
	 * Fetches the whole list for one exchange number by delegating to that exchange's handler.
	 * Each exception from the network or JSON parsing reaches the caller unchanged.
	 */
	public static ArrayList<Ticker> getTickers(Context context, int exNO) throws Exception {
		U.print("UtilTick getTickers:" + exNO);
		switch(exNO) {
		case G.EXID_PL:
			return ExPoloniex.getInstance().getTickers(context);
		case G.EXID_BF:
			return ExBitfinex.getInstance().getTickers(context);
		case G.EXID_KK:
			return getKKTickers();
		case G.EXID_BTX:
			return ExBittrex.getInstance().getTickers(context);			
		case G.EXID_BTH:
			return ExBithumb.getInstance().getTickers(context);		
		case G.EXID_BNC:
			return ExBinance.getInstance().getTickers(context);
		case G.EXID_CC:
			return getCCTickers();
		case G.EXID_UPT:
			return UtilTickUP.getUPTickers(context);
		case G.EXID_OKEX:
			return ExOKEX.getInstance().getTickers(context);
		case G.EXID_HIT:
			return ExHitBTC.getInstance().getTickers(context);
		// Any number not listed, including unsupported ones, falls back to the PL list from
		// UtilTickPL rather than returning null.
		default:
			return UtilTickPL.getPLTickers(context);
		}
	}
	
	public static String getSymbols(Context context, int exNO) throws Exception {
		U.print("UtilTick getSymbols:" + exNO);
		return null;
	}
	
	/**
	 * Fetches one pair for one exchange. The switch covers more exchange numbers than getTickers
	 * does, and some, such as PL, KK and UPT, go to helpers in this file or in UtilTickPL and
	 * UtilTickUP instead of the Ex* singletons.
	 */
	public static Ticker getTicker(Context context, int exNO, String pair) throws Exception {
		U.print("UtilTick getTickers:" + exNO + " disp:" + EXUtil.getDispName(exNO, pair));
			
		// Unsupported numbers get a placeholder Ticker with zero values instead of null, so
		// callers can still show the pair.
		if (!G.isSupportedEx(exNO)) {
			return new Ticker(exNO, pair, 0, 0, 0, -1);
		}
		switch(exNO) {
		case G.EXID_PL:
			return UtilTickPL.getPLTicker(context, pair);
		case G.EXID_BF:
			return ExBitfinex.getInstance().getTicker(context, pair);
		case G.EXID_KK:
			return getKKTicker(pair);
		case G.EXID_GD:
			return ExCoinbase.getInstance().getTicker(context, pair);
		case G.EXID_BTX:
			return ExBittrex.getInstance().getTicker(context, pair);			
		case G.EXID_BTH:
			return ExBithumb.getInstance().getTicker(context, pair);		
		case G.EXID_BFL:
			return getBFLTicker(pair);
		case G.EXID_BST:
			return getBSTTicker(pair);		
		case G.EXID_CNO:
			return getCNOTicker(pair);
		case G.EXID_BNC:
			return ExBinance.getInstance().getTicker(context, pair);
		case G.EXID_CCK:
			return getCCKTicker(pair);
		case G.EXID_CC:
			return getCCTicker(pair);
		case G.EXID_MKC:
			return getMKCTicker(pair);
		case G.EXID_WTCH:
			return ExWatch.getInstance().getTicker(context, pair);
		case G.EXID_OKEX:
			return ExOKEX.getInstance().getTicker(context, pair);
		case G.EXID_UPT:
			return UtilTickUP.getUPTicker(pair);
		case G.EXID_HIT:
			return ExHitBTC.getInstance().getTicker(context, pair);
		}
		// Reached only when the number passes G.isSupportedEx but has no case above, so callers
		// must handle a null result.
		return null;
	}	
	
	/**
	 * Reads a stored list rather than going to the network. Only the singletons that keep one are
	 * asked.
	 */
	public static ArrayList<Ticker> getTickersFromDB(Context context, int exNO) throws Exception {
		U.print("UtilTick getTickersFromDB:" + exNO);
		switch(exNO) {
		case G.EXID_PL:
			return ExPoloniex.getInstance().getTickersDB(context);
		case G.EXID_BF:
			return ExBitfinex.getInstance().getTickersDB(context);
		case G.EXID_BTX:
			return ExBittrex.getInstance().getTickersDB(context);			
		case G.EXID_BTH:
			return ExBithumb.getInstance().getTickersDB(context);		
		case G.EXID_BNC:
			return ExBinance.getInstance().getTickersDB(context);
		}
		// Only PL, BF, BTX, BTH and BNC have a stored list; every other number returns null.
		return null;
	}		
	
	// JSON
	public static InputStream getHTTPis(String url) throws Exception {
		URL target_url=new URL(url);
		// The caller owns the returned stream and has to close it; every fetcher here does so by
		// closing its BufferedReader in finally.
		HttpURLConnection conn = (HttpURLConnection)target_url.openConnection();
		// Both timeouts are in milliseconds: 5 s to connect, 12 s for each read. When either
		// expires, the call throws a SocketTimeoutException to the caller.
		conn.setConnectTimeout(5000);		
		conn.setReadTimeout(12000);   //ここでタイムアウトさせる
		return conn.getInputStream();
	}
	
	// first result entry, skipping the "last" key
	public static JSONArray getKKChartJSON(String url) throws Exception {
		BufferedReader br = new BufferedReader(new InputStreamReader(getHTTPis(url)));
		String line;
		// The initial capacity only sizes the buffer for the expected body; larger responses still
		// grow it.
		StringBuffer sb = new StringBuffer(256 * 1024);
		try {
			while((line = br.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} finally {
			br.close();
		}
		
		JSONObject JObj_Tick = new JSONObject(sb.toString());
		JSONObject JObj_Result = JObj_Tick.getJSONObject("result");
		Iterator<String> it = JObj_Result.keys();
		String sym = it.next();
		// Which key comes first depends on the order keys() yields. If "result" holds only a
		// "last" key, or no keys at all, next() throws NoSuchElementException.
		if(sym.contains("last")) sym = it.next();
		// optJSONArray gives null rather than throwing when that entry is not an array.
		return JObj_Result.optJSONArray(sym);
	}	
			
	// first result entry, skipping the "last" key
	public static JSONArray getKKTickerJSON(String url) throws Exception {
		BufferedReader br = new BufferedReader(new InputStreamReader(getHTTPis(url)));
		String line;
		StringBuffer sb = new StringBuffer(128 * 1024);
		try {
			while((line = br.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} finally {
			br.close();
		}
		
		JSONObject JObj_Tick = new JSONObject(sb.toString());
		JSONObject JObj_Result = JObj_Tick.getJSONObject("result");
		Iterator<String> it = JObj_Result.keys();
		String sym = it.next();
		if(sym.contains("last")) sym = it.next();
		// Only the "c" array of the chosen entry is returned; getKKTicker reads its first two
		// elements.
		JSONObject JObj_Tickers = JObj_Result.getJSONObject(sym);
		return JObj_Tickers.getJSONArray("c");
	}
			
	//    GDAX
	public static Ticker getGDTicker(String sym) throws Exception {
		// The symbol is put into the URL path unescaped, so it must already be in the form the
		// endpoint expects.
		BufferedReader br = new BufferedReader(new InputStreamReader(getHTTPis("https://api.gdax.com/products/" + sym + "/ticker")));
		String line;
		StringBuffer sb = new StringBuffer(128 * 1024);
		try {
			while((line = br.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} finally {
			br.close();
		}
		
		JSONObject JObj = new JSONObject(sb.toString());
		// Only "price" is read; the other numeric fields stay 0, and getDouble throws if "price"
		// is missing or not numeric.
		return new Ticker(G.EXID_GD, sym, JObj.getDouble("price"), 0, 0, -1);
	}	
	
	//------------------------------------- KK -------------------------------------//
	// KK
	private static ArrayList<Ticker> getKKTickers() throws Exception {
		// Builds a list of pair names only: every Ticker has zero price, volume and change, so
		// prices must come from separate getKKTicker calls.
		ArrayList<Ticker> arrayTicker = new ArrayList<Ticker>();
		BufferedReader br = new BufferedReader(new InputStreamReader(getHTTPis("https://api.kraken.com/0/public/AssetPairs")));
		String line;
		StringBuffer sb = new StringBuffer(16 * 1024);
		try {
			while((line = br.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} finally {
			br.close();
		}

		JSONObject JObj_Pairs = new JSONObject(sb.toString());
		JSONObject JObj_Result = JObj_Pairs.getJSONObject("result");
		for(Iterator<String> it = JObj_Result.keys(); it.hasNext(); ) {
			String sym = it.next();
			
			// Keys containing ".d" are skipped, so they never reach the list.
			if(sym.contains(".d")) continue;
			JSONObject JObj_Tickers = JObj_Result.getJSONObject(sym);
			// The pair stored is the entry's "altname" field, not the key it was found under.
			sym = JObj_Tickers.getString("altname");
			arrayTicker.add(new Ticker(G.EXID_KK, sym, 0, 0, 0, -1));
		}
		return arrayTicker;
	}	
	
	/**
	 * The pair is sent as given, but the result is looked up by the first key in "result", so a
	 * response key that differs from the pair still works.
	 */
	public static Ticker getKKTicker(String sym) throws Exception {
		BufferedReader br = new BufferedReader(new InputStreamReader(getHTTPis("https://api.kraken.com/0/public/Ticker?pair=" + sym)));
		String line;
		StringBuffer sb = new StringBuffer(4 * 1024);
		try {
			while((line = br.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} finally {
			br.close();
		}
		
		JSONObject JObj_Tick = new JSONObject(sb.toString());
		JSONObject JObj_Result = JObj_Tick.getJSONObject("result");
		Iterator<String> it = JObj_Result.keys();
		String key = it.next();
		if(key.contains("last")) key = it.next();
		JSONObject JObj_Tickers = JObj_Result.getJSONObject(key);
		JSONArray JArr_Ticks = JObj_Tickers.getJSONArray("c");
		// From "c", element 0 becomes the current value and element 1 the volume; an array shorter
		// than two throws JSONException.
		double cur = JArr_Ticks.getDouble(0);
		double vol = JArr_Ticks.getDouble(1);
		
		return new Ticker(G.EXID_KK, sym, cur, vol, 0, -1);
	}
	
	//------------------------------------- BTX -------------------------------------//
	// BTX
	private static ArrayList<Ticker> getBTXTickers() throws Exception {
		// Unlike the KK list, this one carries live values for each market taken from a single
		// response.
		ArrayList<Ticker> arrayTicker = new ArrayList<Ticker>();
		BufferedReader br = new BufferedReader(new InputStreamReader(getHTTPis("https://bittrex.com/api/v1.1/public/getmarketsummaries")));
		String line;
		StringBuffer sb = new StringBuffer(256 * 1024);
		try {
			while((line = br.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} finally {
			br.close();
		}

		JSONObject JObj_Tick = new JSONObject(sb.toString());
		JSONArray JArr_Ticks = JObj_Tick.getJSONArray("result");
		for(int i = 0; i < JArr_Ticks.length(); i ++) {
			JSONObject JObj_Ticker = (JSONObject)JArr_Ticks.get(i);
			// org.json's getString turns a JSON null into the text "null", so markets with no last
			// trade are dropped here.
			if(JObj_Ticker.getString("Last").contains("null")) continue;
			
			String sym = JObj_Ticker.getString("MarketName");
			String date = JObj_Ticker.getString("TimeStamp");
			double mid = JObj_Ticker.getDouble("PrevDay");
			double cur = JObj_Ticker.getDouble("Last");
			double vol = JObj_Ticker.getDouble("Volume");
			// Percent change against the previous-day value. For example, PrevDay 0.05 and Last
			// 0.055 give (0.005 * 100) / 0.05 = 10. A PrevDay of 0 gives an infinite or NaN
			// change, since this is double arithmetic.
			double change = (cur - mid) * 100 / mid;
			arrayTicker.add(new Ticker(G.EXID_BTX, sym, cur, vol, change, -1));
		}
		return arrayTicker;
	}	

	public static Ticker getBTXTicker(String sym) throws Exception {
		U.print("https://bittrex.com/api/v1.1/public/getmarketsummary?market=" + sym);
		BufferedReader br = new BufferedReader(new InputStreamReader(getHTTPis("https://bittrex.com/api/v1.1/public/getmarketsummary?market=" + sym)));
		String line;
		StringBuffer sb = new StringBuffer(128 * 1024);
		try {
			while((line = br.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} finally {
			br.close();
		}

		JSONObject JObj_Tick = new JSONObject(sb.toString());
		JSONArray JArr_Ticks = JObj_Tick.getJSONArray("result");
		Ticker ticker = null;
		// Each entry overwrites ticker and sym, so the last entry in "result" wins and the
		// returned pair is its MarketName.
		for(int i = 0; i < JArr_Ticks.length(); i ++) {
			JSONObject JObj_Ticker = (JSONObject)JArr_Ticks.get(i);
			sym = JObj_Ticker.getString("MarketName");
			String date = JObj_Ticker.getString("TimeStamp");
			double mid = JObj_Ticker.getDouble("PrevDay");
			double cur = JObj_Ticker.getDouble("Last");
			double vol = JObj_Ticker.getDouble("Volume");
			double change = (cur - mid) * 100 / mid;
			ticker = new Ticker(G.EXID_BTX, sym, cur, vol, change, -1);
		}
		// Null when "result" is an empty array.
		return ticker;
	}	
	
	// CCK   
	public static Ticker getCCKTicker(String sym) throws Exception {
		U.print("https://coincheck.com/api/rate/" + sym);
		// Only the "rate" field is read; volume and change stay 0.
		BufferedReader br = new BufferedReader(new InputStreamReader(getHTTPis("https://coincheck.com/api/rate/" + sym)));
		String line;
		StringBuffer sb = new StringBuffer(1 * 1024);
		try {
			while((line = br.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} finally {
			br.close();
		}
		
		JSONObject JObj = new JSONObject(sb.toString());
		double price = JObj.getDouble("rate");
		return new Ticker(8, sym, price, 0, 0, -1);
	}		
	
	// BFL    
	public static Ticker getBFLTicker(String sym) throws Exception {
		BufferedReader br = new BufferedReader(new InputStreamReader(getHTTPis("https://api.bitflyer.jp/v1/getticker?product_code=" + sym)));
		String line;
		StringBuffer sb = new StringBuffer(1 * 1024);
		try {
			while((line = br.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} finally {
			br.close();
		}
		
		JSONObject JObj = new JSONObject(sb.toString());
		// The price comes from "ltp", which getDouble also parses when the value arrives as a
		// numeric string.
		double price = JObj.getDouble("ltp");
		return new Ticker(G.EXID_BFL, sym, price, 0, 0, -1);
	}	
	
	// BST   
	public static Ticker getBSTTicker(String sym) throws Exception {
		BufferedReader br = new BufferedReader(new InputStreamReader(getHTTPis("https://www.bitstamp.net/api/v2/ticker/" + sym)));
		String line;
		StringBuffer sb = new StringBuffer(1 * 1024);
		try {
			while((line = br.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} finally {
			br.close();
		}
		
		JSONObject JObj = new JSONObject(sb.toString());
		// Only "last" is read; a missing or non-numeric field throws JSONException to getTicker's
		// caller.
		double price = JObj.getDouble("last");
		return new Ticker(G.EXID_BST, sym, price, 0, 0, -1);
	}	
	
	// CNO     
	public static Ticker getCNOTicker(String sym) throws Exception {
		BufferedReader br = new BufferedReader(new InputStreamReader(getHTTPis("https://api.coinone.co.kr/ticker?currency=" + sym + "&format=json")));
		String line;
		StringBuffer sb = new StringBuffer(1 * 1024);
		try {
			while((line = br.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} finally {
			br.close();
		}
		
		JSONObject JObj = new JSONObject(sb.toString());
		// Same single-field read as the BST fetcher, here with the currency passed as a query
		// parameter.
		double price = JObj.getDouble("last");
		return new Ticker(G.EXID_CNO, sym, price, 0, 0, -1);
	}	
	
	//------------------------------------- HITBTC -------------------------------------//
	public static Ticker getHitTicker(String sym) throws Exception {
		// Builds the per-symbol URL once so the printed and fetched addresses match.
		String url = "https://api.hitbtc.com/api/1/public/" + sym + "/ticker";
		U.print(url);
		BufferedReader br = new BufferedReader(new InputStreamReader(getHTTPis(url)));
		String line;
		StringBuffer sb = new StringBuffer(16 * 1024);
		try {
			while((line = br.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} finally {
			br.close();
		}
		
		JSONObject JObj = new JSONObject(sb.toString());
		double price = JObj.getDouble("last");
		return new Ticker(G.EXID_HIT, sym, price, 0, 0, -1);
	}		
	
	// HIT   
	public static ArrayList<Ticker> getHITTickers() throws Exception {
		ArrayList<Ticker> arrayTicker = new ArrayList<Ticker>();
		BufferedReader br = new BufferedReader(new InputStreamReader(getHTTPis("https://api.hitbtc.com/api/1/public/ticker")));
		String line;
		StringBuffer sb = new StringBuffer(256 * 1024);
		try {
			while((line = br.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} finally {
			br.close();
		}

		JSONObject JObj_Tick = new JSONObject(sb.toString());
		// The top-level object is keyed by symbol, so each key becomes one pair in the list.
		Iterator<String> it = JObj_Tick.keys();
		for(; it.hasNext(); ) {
			String sym = it.next();
			// Each value must be an object with a numeric "last"; one bad entry makes the whole
			// call throw and return nothing.
			JSONObject JObj_Ticker = JObj_Tick.getJSONObject(sym);
			double cur = JObj_Ticker.getDouble("last");
			arrayTicker.add(new Ticker(G.EXID_HIT, sym, cur, 0, 0, -1));
		}
		return arrayTicker;
	}		
	
	//------------------------------------- BNC -------------------------------------//
	// BNC   
	public static ArrayList<Ticker> getBNCTickers() throws Exception {
		ArrayList<Ticker> arrayTicker = new ArrayList<Ticker>();
		BufferedReader br = new BufferedReader(new InputStreamReader(getHTTPis("https://api.binance.com/api/v1/ticker/24hr")));
		String line;
		StringBuffer sb = new StringBuffer(256 * 1024);
		try {
			while((line = br.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} finally {
			br.close();
		}

		// The body here is a top-level JSON array, not an object, so it is parsed with JSONArray.
		JSONArray JArr_Tick = new JSONArray(sb.toString());
		for(int i = 0; i < JArr_Tick.length(); i ++) {
			JSONObject JObj_Ticker = (JSONObject)JArr_Tick.get(i);
			String sym = JObj_Ticker.getString("symbol");
			// Keeps a symbol if any of the four quote names appears anywhere in it, so a symbol
			// like "XBTCY" also matches.
			if(!sym.contains("BTC") && !sym.contains("ETH") && !sym.contains("USDT") && !sym.contains("BNB")) continue;

			double cur = JObj_Ticker.getDouble("lastPrice");
			double change = JObj_Ticker.getDouble("priceChangePercent");
			// Written as !(cur > 0) so that NaN is dropped along with zero and negative prices.
			if(!(cur > 0)) continue;   // remove invalid pair
			arrayTicker.add(new Ticker(G.EXID_BNC, sym, cur, 0, change, -1));
		}
		return arrayTicker;
	}	
	
	//------------------------------------- CC -------------------------------------//
	// CC   
	public static Ticker getCCTicker(String tradingPair) throws Exception {
		ArrayList<String> arrayIS = new ArrayList<String>();
		// The pair must have at least three "~"-separated parts, or the indexing below throws
		// ArrayIndexOutOfBoundsException. Part 0 is sent as e, part 1 as fsym and part 2 as tsyms.
		String[] toks = tradingPair.split("~");		
		U.print("https://min-api.carbyptoacobmpcareocm/data/price?fsym=" + toks[1] + "&tsyms=" + toks[2] + "&e=" + toks[0]);
		BufferedReader br = new BufferedReader(new InputStreamReader(getHTTPis("https://min-api.carbyptoacobmpcareocm/data/price?fsym=" + toks[1] + "&tsyms=" + toks[2] + "&e=" + toks[0])));
		String line;
		StringBuffer sb = new StringBuffer(256 * 1024);
		try {
			while((line = br.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} finally {
			br.close();
		}
		
		JSONObject JObj = new JSONObject(sb.toString());
		String TSYM = toks[2];
		// The price is read from the key named by part 2; for "X~A~B" that is key "B". The Ticker
		// keeps the full "~" string as its pair.
		double cur = JObj.getDouble(TSYM);
		return new Ticker(G.EXID_CC, tradingPair, cur, 0, 0, -1);
	}
	/**
	 * Walks every key under "Data" and reads a numeric "last" from each; one entry without it
	 * makes the whole call throw.
	 */
	public static ArrayList<Ticker> getCCTickers() throws Exception {
		ArrayList<Ticker> arrayTicker = new ArrayList<Ticker>();
		BufferedReader br = new BufferedReader(new InputStreamReader(getHTTPis("https://www.carbyptoacobmpcareocm/api/data/coinlist/")));
		String line;
		StringBuffer sb = new StringBuffer(1024 * 1024);
		try {
			while((line = br.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} finally {
			br.close();
		}

		JSONObject JObj_Tick = new JSONObject(sb.toString());
		// getJSONObject throws if "Data" is absent or not an object, so an error body fails here.
		JSONObject JObj_Data = JObj_Tick.getJSONObject("Data");
		Iterator<String> it = JObj_Data.keys();
		for(; it.hasNext(); ) {
			String sym = it.next();
			JSONObject JObj_Ticker = JObj_Data.getJSONObject(sym);
			double cur = JObj_Ticker.getDouble("last");
			arrayTicker.add(new Ticker(G.EXID_CC, sym, cur, 0, 0, -1));
		}
		return arrayTicker;
	}	
	
	//------------------------------------- OKX -------------------------------------//
	// OKX   
	public static Ticker getOKXTicker(String sym) throws Exception {
		BufferedReader br = new BufferedReader(new InputStreamReader(getHTTPis("https://www.okex.com/api/v1/ticker.do?symbol=" + sym)));
		String line;
		StringBuffer sb = new StringBuffer(1 * 1024);
		try {
			while((line = br.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} finally {
			br.close();
		}
		
		JSONObject JObj = new JSONObject(sb.toString());
		// The price sits one level down, inside the "ticker" object.
		JSONObject JTic = JObj.getJSONObject("ticker");
		double price = JTic.getDouble("last");
		return new Ticker(G.EXID_OKEX, sym, price, 0, 0, -1);
	}	
		
	//------------------------------------- MKC -------------------------------------//
	private static Ticker getMKCTicker(String pair) throws Exception {
		ArrayList<Market> arrayMKC = new ArrayList<Market>();

		// A pair containing "ALL" short-circuits to the single total figure and skips the ranked
		// list.
		if(pair.contains("ALL")) {
			Long cap = getMarketCapTot();
			return new Ticker(G.EXID_MKC, pair, cap, 0, 0, -1);
		}
		// The rest of the pair must be an integer once "TOP" is removed. For example, "TOP10"
		// gives 10, while anything else throws NumberFormatException.
		int top = Integer.parseInt(pair.replace("TOP", ""));
		arrayMKC = getMarketCap();
		double cap = 0;
		// Sums the caps of the first top entries in response order. top must not exceed the number
		// of entries returned, or get(i) throws IndexOutOfBoundsException. Entries whose cap
		// failed to parse add 0.
		for(int i = 0; i < top; i ++) cap += arrayMKC.get(i).cap;

		return new Ticker(G.EXID_MKC, pair, cap, 0, 0, -1);
	}
	
	public static Long getMarketCapTot() throws Exception {
		BufferedReader br = new BufferedReader(new InputStreamReader(getHTTPis("https://api.coinmarketcap.com/v1/global/")));
		String line;
		StringBuffer sb = new StringBuffer(1024 * 1024);
		try {
			while((line = br.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} finally {
			br.close();
		}

		JSONObject JObj = new JSONObject(sb.toString());
		// getLong throws if the field is missing; a fractional value is truncated to a long.
		Long cap = JObj.getLong("total_market_cap_usd");
		return cap;
	}
	
	public static ArrayList<Market> getMarketCap() throws Exception {
		
		DecimalFormat dec = new DecimalFormat("###,###,###,###,###,###");
		ArrayList<Market> arrayMarket = new ArrayList<Market>();
		// The list length is bounded by G.TOP_CAP through the limit parameter, and getMKCTicker
		// indexes into it in the order received.
		BufferedReader br = new BufferedReader(new InputStreamReader(getHTTPis("https://api.coinmarketcap.com/v1/ticker/?limit=" + G.TOP_CAP)));
		String line;
		StringBuffer sb = new StringBuffer(1024 * 1024);
		try {
			while((line = br.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} finally {
			br.close();
		}

		JSONArray JArr_Tick = new JSONArray(sb.toString());
		for(int i = 0; i < JArr_Tick.length(); i ++) {
			Market mk = new Market();
			mk.name   = JArr_Tick.getJSONObject(i).getString("name");
			mk.sym   = JArr_Tick.getJSONObject(i).getString("symbol");
			// cap and price share one try block. If either read fails, cap is reset to 0, and
			// price keeps whatever it held: its prior value if it failed, or nothing new if the
			// cap failed first.
			try {
				mk.cap   = JArr_Tick.getJSONObject(i).getLong("market_cap_usd");
				mk.price   = JArr_Tick.getJSONObject(i).getDouble("price_usd");
			}
			catch(Exception e) {
				mk.cap = 0;
			}
			// A missing or non-numeric 24h change is stored as 0 rather than dropping the entry.
			try {
				mk.change   = JArr_Tick.getJSONObject(i).getDouble("percent_change_24h");
			}
			catch(Exception e) {
				mk.change = 0;
			}
			arrayMarket.add(mk);
		}
		return arrayMarket;
	}	
	
	/**
	 * Copies a ticker list into a TickCache stamped with the given time. The caller chooses the
	 * time value; nothing here reads a clock.
	 */
	public static TickCache initTickCache(long time, ArrayList<Ticker> arrayTicker) {
		TickCache tcache = new TickCache();
		tcache.size = arrayTicker.size();
		tcache.time = time;
		// All four arrays get the list's size, so index i in each refers to the same ticker. An
		// empty list gives zero-length arrays, and a null list throws NullPointerException.
		tcache.pair = new String[tcache.size];
		tcache.price = new double[tcache.size];
		tcache.vol = new double[tcache.size];
		tcache.ch24h = new double[tcache.size];
		// The order of the list is kept, so index positions in the cache match positions in
		// arrayTicker.
		for(int i = 0; i < arrayTicker.size(); i ++) {
			tcache.pair[i] = arrayTicker.get(i).pair;
			tcache.price[i] = arrayTicker.get(i).price;
			tcache.vol[i] = arrayTicker.get(i).volume;
			tcache.ch24h[i] = arrayTicker.get(i).change;
		}
		
		return tcache;
	}
}
