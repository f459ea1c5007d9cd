/*
 * Fetches a live order book for one exchange id and trading pair and returns it as an OrderBook
 * holding up to ORDER_DEPTH bid and ask levels. getOrder switches on the id and hands each listed
 * id either to an exchange singleton's getOrder or to one of the private fetchers below. Each
 * fetcher builds a request URL, opens it through getHTTPis, reads the whole body line by line into
 * a StringBuffer, parses it as a JSON object and copies price and volume of the first levels into
 * the buy and sell arrays. Network and parse errors are not caught here and reach the caller as
 * exceptions.
 */
package com.valvinor.realtimewidget;

import android.content.Context;

import com.valvinor.exchanges.ExBinance;
import com.valvinor.exchanges.ExBitfinex;
import com.valvinor.exchanges.ExBithumb;
import com.valvinor.exchanges.ExBittrex;
import com.valvinor.exchanges.ExCoinbase;
import com.valvinor.exchanges.ExKraken;
import com.valvinor.exchanges.ExOKEX;
import com.valvinor.exchanges.ExPoloniex;
import com.valvinor.exchanges.ExUpBit;
import com.valvinor.exchanges.ExWatch;
import com.valvinor.exchanges.OrderBook;
import com.valvinor.global.G;
import com.valvinor.global.U;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class UtilOrder {

	/**
	 * Number of levels per side copied into each OrderBook; it also sizes every OrderBook built
	 * here and is sent as the depth or limit in most request URLs.
	 */
	public static final int ORDER_DEPTH = 7;

	/**
	 * Case labels must be compile-time constants, so each G.EXID_ value has to be a distinct
	 * constant or the switch fails to compile. Whatever a fetcher throws propagates unchanged.
	 */
	public static OrderBook getOrder(int exno, String pair) throws Exception {

		U.print("UtilTick getOrder REAL:" + exno + " pair:" + pair);

		switch (exno) {

		case G.EXID_PL:
			return ExPoloniex.getInstance().getOrder(pair);

		case G.EXID_BTX:
			return ExBittrex.getInstance().getOrder(pair);

		case G.EXID_BF:
			return ExBitfinex.getInstance().getOrder(pair);

		case G.EXID_KK:
			return ExKraken.getInstance().getOrder(pair);

		case G.EXID_CNO:
			return getCNOOrder(pair);

		case G.EXID_GD:
			return ExCoinbase.getInstance().getOrder(pair);

		case G.EXID_UPT:
			return ExUpBit.getInstance().getOrder(pair);

		case G.EXID_CCK:
			return getCCKOrder(pair);

		case G.EXID_HUB:
			return getHUBOrder(pair);
	
		case G.EXID_BNC:
			return ExBinance.getInstance().getOrder(pair);

		case G.EXID_BTH:
			return ExBithumb.getInstance().getOrder(pair);

		case G.EXID_OKEX:
			return ExOKEX.getInstance().getOrder(pair);

		case G.EXID_OK:
			return getOKOrder(pair);

		case G.EXID_CHB:
			return getCHBOrder(pair);

		case G.EXID_WTCH:
			return ExWatch.getInstance().getOrder(pair);

		case G.EXID_BFL:
			return getBFLOrder(pair);
			
		case G.EXID_BST:
			return getBSTOrder(pair);

		case G.EXID_HIT:
			return getHitOrder(pair);
		}

		// Any id without a case ends here, so callers get null rather than an exception and must
		// check for it.
		return null;
	}
	
	/**
	 * Caller owns the returned stream and must close it; an HTTP error status surfaces as an
	 * IOException from getInputStream, which also propagates.
	 */
	private static InputStream getHTTPis(String surl) throws Exception {
		
		// Timeouts are in milliseconds: at most 3 seconds to connect, then up to 15 seconds of
		// waiting between reads.
		HttpURLConnection con = (HttpURLConnection) new URL(surl).openConnection();
		con.setConnectTimeout(3000);
		con.setReadTimeout(15000);
		return con.getInputStream();
	}

	/**
	 * Reads the full response body and parses it as a top-level JSON array; a body that is a JSON
	 * object or not JSON at all throws JSONException.
	 */
	public static JSONArray getJSON(Context context, String surl) throws Exception {
		
		// InputStreamReader without a charset argument decodes with the platform default charset.
		BufferedReader in = new BufferedReader(new InputStreamReader(getHTTPis(surl)));
		String inputLine;
		// Capacity of 1024*1024 chars is reserved up front; larger bodies still fit because the
		// buffer grows as needed.
		StringBuffer sb = new StringBuffer(1024*1024);
	
		try {
			while ((inputLine = in.readLine()) != null) {
				// readLine strips line terminators, so a newline is put back after each line; JSON
				// ignores whitespace between tokens, so the rejoined text parses the same.
				sb.append(inputLine).append('\n');
			}
		} finally {
			// Closing in finally releases the connection stream even when a read throws midway.
			in.close();
		}

		return new JSONArray(sb.toString());
	}	

	/**
	 * Reads top-level "bids" and "asks" arrays whose levels are two-element arrays of price then
	 * volume.
	 */
	private static OrderBook getPLOrder(String pair) throws Exception {

		String surl = "https://poloniex.com/public?command=returnOrderBook&currencyPair=" + pair + "&depth" + ORDER_DEPTH;

		OrderBook ob = new OrderBook(ORDER_DEPTH);

		BufferedReader in = new BufferedReader(new InputStreamReader(getHTTPis(surl)));
		String inputLine;
		StringBuffer sb = new StringBuffer(1024*256);

		try {
			while ((inputLine = in.readLine()) != null) {
				sb.append(inputLine).append('\n');
			}
		} finally {
			in.close();
		}

		// A body that is not a JSON object, or lacks either array, throws JSONException and no
		// OrderBook is returned.
		JSONObject obj = new JSONObject(sb.toString());

		JSONArray jarr = obj.getJSONArray("bids");

		// Copies min(ORDER_DEPTH, list length) levels: with 4 bids, slots 0 to 3 are set and slots
		// 4 to 6 keep whatever the OrderBook constructor put there.
		for ( int i = 0 ; i < ORDER_DEPTH ; i++ ) {
			if ( i >= jarr.length() ) break;
			final JSONArray obj_bid = jarr.getJSONArray(i);                                                   
			// org.json getDouble also accepts numbers sent as strings, such as "0.0123", and
			// converts them.
			double prc = obj_bid.getDouble(0);
			double vol = obj_bid.getDouble(1);                                                                 
			ob.mBuyPrc[i] = prc;
			ob.mBuyVol[i] = vol;      
		}

		jarr = obj.getJSONArray("asks");                                                             

		for ( int i = 0 ; i < ORDER_DEPTH ; i++ ) {
			if ( i >= jarr.length() ) break;
			final JSONArray obj_ask = jarr.getJSONArray(i);                                                   
			double prc = obj_ask.getDouble(0);
			double vol = obj_ask.getDouble(1);                                                                 
			ob.mSellPrc[i] = prc;
			ob.mSellVol[i] = vol;      
		}

		return ob;
	}	

	/**
	 * Levels here are JSON objects with "price" and "amount" members instead of arrays.
	 */
	private static OrderBook getBFOrder(String pair) throws Exception {

		// replaceFirst removes the first lowercase t wherever it sits, so "tBTCUSD" becomes
		// "BTCUSD"; the same limit goes out for both sides.
		String surl = "https://api.bitfinex.com/v1/book/" + pair.replaceFirst("t", "") + "?limit_bids=" + ORDER_DEPTH + "&limit_asks=" + ORDER_DEPTH;

		OrderBook ob = new OrderBook(ORDER_DEPTH);

		BufferedReader in = new BufferedReader(new InputStreamReader(getHTTPis(surl)));
		String inputLine;
		StringBuffer sb = new StringBuffer(1024*256);

		try {
			while ((inputLine = in.readLine()) != null) {
				sb.append(inputLine).append('\n');
			}
		} finally {
			in.close();
		}

		JSONObject obj = new JSONObject(sb.toString()); 

		JSONArray jarr = obj.getJSONArray("bids");

		for ( int i = 0 ; i < ORDER_DEPTH ; i++ ) {
			if ( i >= jarr.length() ) break;
			final JSONObject obj_bid = jarr.getJSONObject(i);                                                   
			double prc = obj_bid.getDouble("price");
			double vol = obj_bid.getDouble("amount");
			ob.mBuyPrc[i] = prc;
			ob.mBuyVol[i] = vol;      
		}

		jarr = obj.getJSONArray("asks");

		for ( int i = 0 ; i < ORDER_DEPTH ; i++ ) {
			if ( i >= jarr.length() ) break;
			final JSONObject obj_ask = jarr.getJSONObject(i);                                                   
			double prc = obj_ask.getDouble("price");
			double vol = obj_ask.getDouble("amount");
			ob.mSellPrc[i] = prc;
			ob.mSellVol[i] = vol;      
		}

		return ob;
	}		
	
	/**
	 * Levels are arrays whose first two entries are price and volume; any further entries are
	 * ignored.
	 */
	private static OrderBook getKKOrder(String pair) throws Exception {

		String surl = "https://api.kraken.com/0/public/Depth?pair=" + pair + "&count=" + ORDER_DEPTH;

		OrderBook ob = new OrderBook(ORDER_DEPTH);

		BufferedReader in = new BufferedReader(new InputStreamReader(getHTTPis(surl)));
		String inputLine;
		StringBuffer sb = new StringBuffer(1024*256);

		try {
			while ((inputLine = in.readLine()) != null) {
				sb.append(inputLine).append('\n');
			}
		} finally {
			in.close();
		}

		JSONObject obj = new JSONObject(sb.toString());

		// The book sits two objects deep, under "result" and then under the single pair-named
		// member.
		obj = obj.getJSONObject("result");

		// the result holds a single object keyed by the pair name
		String pair_obj_name = obj.keys().next();
		// keys().next() takes the first member; an empty "result" object makes it throw
		// NoSuchElementException.
		obj = obj.getJSONObject(pair_obj_name);
		JSONArray jarr = obj.getJSONArray("bids");

		for ( int i = 0 ; i < ORDER_DEPTH ; i++ ) {
			if ( i >= jarr.length() ) break;
			final JSONArray obj_bid = jarr.getJSONArray(i);                                                   
			double prc = obj_bid.getDouble(0);
			double vol = obj_bid.getDouble(1);                                                                 
			ob.mBuyPrc[i] = prc;
			ob.mBuyVol[i] = vol;      
		}

		jarr = obj.getJSONArray("asks");                                                             

		for ( int i = 0 ; i < ORDER_DEPTH ; i++ ) {
			if ( i >= jarr.length() ) break;
			final JSONArray obj_ask = jarr.getJSONArray(i);                                                   
			double prc = obj_ask.getDouble(0);
			double vol = obj_ask.getDouble(1);                                                                 
			ob.mSellPrc[i] = prc;
			ob.mSellVol[i] = vol;      
		}

		return ob;
	}	

	/**
	 * This is only reached for HUB. Each level is read as a JSON object, so an
	 * array-shaped level throws a JSONException.
	 */
	private static OrderBook getHUBOrder(String pair) throws Exception {

		String surl = "";

		// The first substring test that matches picks one of three fixed endpoints, and the pair
		// text itself never goes into the URL.
		if ( pair.contains("BTC/CNY")) surl = "http://api.huobi.com/staticmarket/detail_btc_json.js";
		else if ( pair.contains("LTC/CNY")) surl = "http://api.huobi.com/staticmarket/detail_ltc_json.js";
		else if ( pair.contains("BTC/USD")) surl = "http://api.huobi.com/usdmarket/detail_btc_json.js";

		OrderBook ob = new OrderBook(ORDER_DEPTH);

		BufferedReader in = new BufferedReader(new InputStreamReader(getHTTPis(surl)));
		String inputLine;
		StringBuffer sb = new StringBuffer(1024*256);

		try {
			while ((inputLine = in.readLine()) != null) {
				sb.append(inputLine).append('\n');
			}
		} finally {
			in.close();
		}

		JSONObject obj = new JSONObject(sb.toString());

		// This payload names its sides "buys" and "sells", read into the buy and sell arrays
		// respectively.
		JSONArray jarr = obj.getJSONArray("buys");

		for ( int i = 0 ; i < ORDER_DEPTH ; i++ ) {
			if ( i >= jarr.length() ) break;
			final JSONObject obj_bid = jarr.getJSONObject(i);                                                   
			double prc = obj_bid.getDouble("price");
			double vol = obj_bid.getDouble("amount");
			ob.mBuyPrc[i] = prc;
			ob.mBuyVol[i] = vol;      
		}

		jarr = obj.getJSONArray("sells");

		for ( int i = 0 ; i < ORDER_DEPTH ; i++ ) {
			if ( i >= jarr.length() ) break;
			final JSONObject obj_ask = jarr.getJSONObject(i);                                                   
			double prc = obj_ask.getDouble("price");
			double vol = obj_ask.getDouble("amount");
			ob.mSellPrc[i] = prc;
			ob.mSellVol[i] = vol;      
		}

		return ob;
	}		

	/**
	 * Bids are copied front to back, but asks are copied back to front, so the two sides use
	 * opposite list orders.
	 */
	private static OrderBook getCHBOrder(String pair) throws Exception {

		String surl = "http://api.chbtc.com/data/v1/depth?currency=" + pair + "&size=" + ORDER_DEPTH;

		OrderBook ob = new OrderBook(ORDER_DEPTH);

		BufferedReader in = new BufferedReader(new InputStreamReader(getHTTPis(surl)));
		String inputLine;
		StringBuffer sb = new StringBuffer(1024*256);

		try {
			while ((inputLine = in.readLine()) != null) {
				sb.append(inputLine).append('\n');
			}
		} finally {
			in.close();
		}

		JSONObject obj = new JSONObject(sb.toString());

		JSONArray jarr = obj.getJSONArray("bids");

		for ( int i = 0 ; i < ORDER_DEPTH ; i++ ) {

			if ( i >= jarr.length() ) break;

			// A level that is an object rather than an array throws JSONException and aborts the
			// whole fetch.
			JSONArray obj_bid = jarr.getJSONArray(i);                                                   
			double prc = obj_bid.getDouble(0);
			double vol = obj_bid.getDouble(1);

			ob.mBuyPrc[i] = prc;
			ob.mBuyVol[i] = vol;      
		}

		jarr = obj.getJSONArray("asks");

		// asks are read from the end of the list
		for ( int i = 0 ; i < ORDER_DEPTH ; i++ ) {
			if ( i >= jarr.length() ) break;
			// With 10 asks, i = 0 reads index 9 and i = 6 reads index 3, so mSellPrc[0] gets the
			// last ask in the list.
			JSONArray obj_ask = jarr.getJSONArray(jarr.length()-1-i);                                                   
			double prc = obj_ask.getDouble(0);
			double vol = obj_ask.getDouble(1);                                                                 
			ob.mSellPrc[i] = prc;
			ob.mSellVol[i] = vol;      
		}

		return ob;
	}		

	/**
	 * Same bid and ask handling as getCHBOrder: bids in list order, asks reversed.
	 */
	private static OrderBook getOKOrder(String pair) throws Exception {

		String surl = "https://www.okex.com/api/spot/v3/instruments/" + pair + "/book?size=" + ORDER_DEPTH;

		OrderBook ob = new OrderBook(ORDER_DEPTH);

		BufferedReader in = new BufferedReader(new InputStreamReader(getHTTPis(surl)));
		String inputLine;
		StringBuffer sb = new StringBuffer(1024*256);

		try {
			while ((inputLine = in.readLine()) != null) {
				sb.append(inputLine).append('\n');
			}
		} finally {
			in.close();
		}

		JSONObject obj = new JSONObject(sb.toString());

		JSONArray jarr = obj.getJSONArray("bids");

		for ( int i = 0 ; i < ORDER_DEPTH ; i++ ) {

			if ( i >= jarr.length() ) break;

			JSONArray obj_bid = jarr.getJSONArray(i);                                                   
			double prc = obj_bid.getDouble(0);
			double vol = obj_bid.getDouble(1);

			ob.mBuyPrc[i] = prc;
			ob.mBuyVol[i] = vol;      
		}

		jarr = obj.getJSONArray("asks");

		// asks are read from the end of the list
		for ( int i = 0 ; i < ORDER_DEPTH ; i++ ) {
			if ( i >= jarr.length() ) break;
			// With exactly 7 asks returned, the reversal maps index 6 to slot 0 and index 0 to
			// slot 6, filling every slot.
			JSONArray obj_ask = jarr.getJSONArray(jarr.length()-1-i);                                                   
			double prc = obj_ask.getDouble(0);
			double vol = obj_ask.getDouble(1);                                                                 
			ob.mSellPrc[i] = prc;
			ob.mSellVol[i] = vol;      
		}

		return ob;
	}		
	
	/**
	 * Builds the same URL and parses the same way as getOKOrder.
	 */
	private static OrderBook getOKXOrder(String pair) throws Exception {

		String surl = "https://www.okex.com/api/spot/v3/instruments/" + pair + "/book?size=" + ORDER_DEPTH;

		OrderBook ob = new OrderBook(ORDER_DEPTH);

		BufferedReader in = new BufferedReader(new InputStreamReader(getHTTPis(surl)));
		String inputLine;
		StringBuffer sb = new StringBuffer(1024*256);

		try {
			while ((inputLine = in.readLine()) != null) {
				sb.append(inputLine).append('\n');
			}
		} finally {
			in.close();
		}

		JSONObject obj = new JSONObject(sb.toString());

		JSONArray jarr = obj.getJSONArray("bids");

		for ( int i = 0 ; i < ORDER_DEPTH ; i++ ) {

			if ( i >= jarr.length() ) break;

			JSONArray obj_bid = jarr.getJSONArray(i);                                                   
			double prc = obj_bid.getDouble(0);
			double vol = obj_bid.getDouble(1);

			ob.mBuyPrc[i] = prc;
			ob.mBuyVol[i] = vol;      
		}

		jarr = obj.getJSONArray("asks");

		// asks are read from the end of the list
		for ( int i = 0 ; i < ORDER_DEPTH ; i++ ) {
			if ( i >= jarr.length() ) break;
			// If only 3 asks come back, slots 0 to 2 take indices 2, 1 and 0, and slots 3 to 6
			// stay untouched.
			JSONArray obj_ask = jarr.getJSONArray(jarr.length()-1-i);                                                   
			double prc = obj_ask.getDouble(0);
			double vol = obj_ask.getDouble(1);                                                                 
			ob.mSellPrc[i] = prc;
			ob.mSellVol[i] = vol;      
		}

		return ob;
	}		

	private static OrderBook getBNCOrder(String pair) throws Exception {

		// Asks for 10 levels while only ORDER_DEPTH are copied, so with a full reply levels 7 to 9
		// of each side are dropped.
		String surl = "https://www.binance.com/api/v1/depth?symbol=" + pair + "&limit=" + "10";

		OrderBook ob = new OrderBook(ORDER_DEPTH);

		BufferedReader in = new BufferedReader(new InputStreamReader(getHTTPis(surl)));
		String inputLine;
		StringBuffer sb = new StringBuffer(1024*256);

		try {
			while ((inputLine = in.readLine()) != null) {
				sb.append(inputLine).append('\n');
			}
		} finally {
			in.close();
		}

		JSONObject obj = new JSONObject(sb.toString());

		JSONArray jarr = obj.getJSONArray("bids");

		// Unlike the reversed fetchers, both sides here are copied in list order.
		for ( int i = 0 ; i < ORDER_DEPTH ; i++ ) {

			if ( i >= jarr.length() ) break;

			JSONArray obj_bid = jarr.getJSONArray(i);                                                   
			double prc = obj_bid.getDouble(0);
			double vol = obj_bid.getDouble(1);

			ob.mBuyPrc[i] = prc;
			ob.mBuyVol[i] = vol;      
		}

		jarr = obj.getJSONArray("asks");

		for ( int i = 0 ; i < ORDER_DEPTH ; i++ ) {
			if ( i >= jarr.length() ) break;
			JSONArray obj_ask = jarr.getJSONArray(i);                                                   
			double prc = obj_ask.getDouble(0);
			double vol = obj_ask.getDouble(1);                                                                 
			ob.mSellPrc[i] = prc;
			ob.mSellVol[i] = vol;      
		}

		return ob;
	}	

	/**
	 * Book is nested under "result" with "buy" and "sell" arrays of objects holding "Rate" and
	 * "Quantity".
	 */
	private static OrderBook getBTXOrder(String pair) throws Exception {

		String surl = "https://bittrex.com/api/v1.1/public/getorderbook?market=" + pair + "&type=both";

		OrderBook ob = new OrderBook(ORDER_DEPTH);

		BufferedReader in = new BufferedReader(new InputStreamReader(getHTTPis(surl)));
		String inputLine;
		// A 1024*1024 buffer is reserved because this URL sends no depth limit, so the whole book
		// is read before only 7 levels are kept.
		StringBuffer sb = new StringBuffer(1024*1024);

		try {
			while ((inputLine = in.readLine()) != null) {
				sb.append(inputLine).append('\n');
			}
		} finally {
			in.close();
		}

		JSONObject obj = new JSONObject(sb.toString());

		obj = obj.getJSONObject("result");

		JSONArray jarr = obj.getJSONArray("buy");

		for ( int i = 0 ; i < ORDER_DEPTH ; i++ ) {

			if ( i >= jarr.length() ) break;

			final JSONObject obj_bid = jarr.getJSONObject(i);                                                   
			double prc = obj_bid.getDouble("Rate");
			double vol = obj_bid.getDouble("Quantity");
			ob.mBuyPrc[i] = prc;
			ob.mBuyVol[i] = vol;      
		}

		jarr = obj.getJSONArray("sell");

		for ( int i = 0 ; i < ORDER_DEPTH ; i++ ) {
			if ( i >= jarr.length() ) break;
			final JSONObject obj_ask = jarr.getJSONObject(i);                                                   
			double prc = obj_ask.getDouble("Rate");
			double vol = obj_ask.getDouble("Quantity");
			ob.mSellPrc[i] = prc;
			ob.mSellVol[i] = vol;      
		}

		return ob;
	}	

	/**
	 * The book is nested under "data", and each level is an object with "price" and "quantity".
	 */
	private static OrderBook getBTHOrder(String pair) throws Exception {

		String surl = "https://api.bithumb.com/public/orderbook/" + pair + "?group_orders=1&count=" + ORDER_DEPTH;

		OrderBook ob = new OrderBook(ORDER_DEPTH);

		BufferedReader in = new BufferedReader(new InputStreamReader(getHTTPis(surl)));
		String inputLine;
		StringBuffer sb = new StringBuffer(1024*256);

		try {
			while ((inputLine = in.readLine()) != null) {
				sb.append(inputLine).append('\n');
			}
		} finally {
			in.close();
		}

		JSONObject obj = new JSONObject(sb.toString());

		// A missing "data" object throws JSONException before any level is copied.
		obj = obj.getJSONObject("data");

		JSONArray jarr = obj.getJSONArray("bids");

		for ( int i = 0 ; i < ORDER_DEPTH ; i++ ) {

			if ( i >= jarr.length() ) break;

			final JSONObject obj_bid = jarr.getJSONObject(i);                                                   
			double prc = obj_bid.getDouble("price");
			double vol = obj_bid.getDouble("quantity");
			ob.mBuyPrc[i] = prc;
			ob.mBuyVol[i] = vol;      
		}

		jarr = obj.getJSONArray("asks");

		for ( int i = 0 ; i < ORDER_DEPTH ; i++ ) {
			if ( i >= jarr.length() ) break;
			final JSONObject obj_ask = jarr.getJSONObject(i);                                                   
			double prc = obj_ask.getDouble("price");
			double vol = obj_ask.getDouble("quantity");
			ob.mSellPrc[i] = prc;
			ob.mSellVol[i] = vol;      
		}

		return ob;
	}	

	/**
	 * The URL carries no depth limit, so the loops are what cut the book down to ORDER_DEPTH
	 * levels.
	 */
	private static OrderBook getCCKOrder(String pair) throws Exception {

		String surl = "https://coincheck.com/api/order_books?pair=" + pair;

		OrderBook ob = new OrderBook(ORDER_DEPTH);

		BufferedReader in = new BufferedReader(new InputStreamReader(getHTTPis(surl)));
		String inputLine;
		StringBuffer sb = new StringBuffer(1024*256);

		try {
			while ((inputLine = in.readLine()) != null) {
				sb.append(inputLine).append('\n');
			}
		} finally {
			in.close();
		}

		JSONObject obj = new JSONObject(sb.toString()); 

		JSONArray jarr = obj.getJSONArray("bids");

		// Bid levels are price-then-volume arrays, the same shape as the ask levels below.
		for ( int i = 0 ; i < ORDER_DEPTH ; i++ ) {

			if ( i >= jarr.length() ) break;

			JSONArray obj_bid = jarr.getJSONArray(i);                                                   
			double prc = obj_bid.getDouble(0);
			double vol = obj_bid.getDouble(1);                                                                 
			ob.mBuyPrc[i] = prc;
			ob.mBuyVol[i] = vol;      
		}

		jarr = obj.getJSONArray("asks");

		for ( int i = 0 ; i < ORDER_DEPTH ; i++ ) {
			if ( i >= jarr.length() ) break;
			JSONArray obj_ask = jarr.getJSONArray(i);                                                   
			double prc = obj_ask.getDouble(0);
			double vol = obj_ask.getDouble(1);                                                                 
			ob.mSellPrc[i] = prc;
			ob.mSellVol[i] = vol;      
		}

		return ob;
	}		
	
	/**
	 * Levels are objects with "price" and "size"; the URL sets no depth, so trimming happens in
	 * the loops.
	 */
	private static OrderBook getBFLOrder(String pair) throws Exception {

		String surl = "https://api.bitflyer.jp/v1/board?product_code=" + pair;

		OrderBook ob = new OrderBook(ORDER_DEPTH);

		BufferedReader in = new BufferedReader(new InputStreamReader(getHTTPis(surl)));
		String inputLine;
		// Initial buffer is 1024*128 chars and grows if the body is longer.
		StringBuffer sb = new StringBuffer(1024*128);

		try {
			while ((inputLine = in.readLine()) != null) {
				sb.append(inputLine).append('\n');
			}
		} finally {
			in.close();
		}

		JSONObject obj = new JSONObject(sb.toString()); 

		JSONArray jarr = obj.getJSONArray("bids");

		for ( int i = 0 ; i < ORDER_DEPTH ; i++ ) {

			if ( i >= jarr.length() ) break;

			JSONObject obj_bid = jarr.getJSONObject(i);                                                   
			double prc = obj_bid.getDouble("price");
			double vol = obj_bid.getDouble("size");                                                                 
			ob.mBuyPrc[i] = prc;
			ob.mBuyVol[i] = vol;      
		}

		jarr = obj.getJSONArray("asks");

		for ( int i = 0 ; i < ORDER_DEPTH ; i++ ) {
			if ( i >= jarr.length() ) break;
			JSONObject obj_ask = jarr.getJSONObject(i);                                                   
			double prc = obj_ask.getDouble("price");
			double vol = obj_ask.getDouble("size");                                                                 
			ob.mSellPrc[i] = prc;
			ob.mSellVol[i] = vol;      
		}

		return ob;
	}	

	private static OrderBook getBSTOrder(String pair) throws Exception {

		// Top-level "bids" and "asks" hold price-then-volume arrays; no depth is requested, so
		// only the loops limit the count.
		String surl = "https://www.bitstamp.net/api/v2/order_book/" + pair;

		OrderBook ob = new OrderBook(ORDER_DEPTH);

		BufferedReader in = new BufferedReader(new InputStreamReader(getHTTPis(surl)));
		String inputLine;
		StringBuffer sb = new StringBuffer(1024*128);

		try {
			while ((inputLine = in.readLine()) != null) {
				sb.append(inputLine).append('\n');
			}
		} finally {
			in.close();
		}

		JSONObject obj = new JSONObject(sb.toString()); 

		JSONArray jarr = obj.getJSONArray("bids");

		for ( int i = 0 ; i < ORDER_DEPTH ; i++ ) {

			if ( i >= jarr.length() ) break;

			JSONArray obj_bid = jarr.getJSONArray(i);                                                   
			double prc = obj_bid.getDouble(0);
			double vol = obj_bid.getDouble(1);                                                                 
			ob.mBuyPrc[i] = prc;
			ob.mBuyVol[i] = vol;      
		}

		jarr = obj.getJSONArray("asks");

		for ( int i = 0 ; i < ORDER_DEPTH ; i++ ) {
			if ( i >= jarr.length() ) break;
			JSONArray obj_ask = jarr.getJSONArray(i);                                                   
			double prc = obj_ask.getDouble(0);
			double vol = obj_ask.getDouble(1);                                                                 
			ob.mSellPrc[i] = prc;
			ob.mSellVol[i] = vol;      
		}

		return ob;
	}	
	
	/**
	 * Sides are read from singular keys "bid" and "ask", and each level is an object with "price"
	 * and "qty".
	 */
	private static OrderBook getCNOOrder(String pair) throws Exception {

		String surl = "https://api.coinone.co.kr/orderbook?currency=" + pair + "&format=json";

		OrderBook ob = new OrderBook(ORDER_DEPTH);

		BufferedReader in = new BufferedReader(new InputStreamReader(getHTTPis(surl)));
		String inputLine;
		StringBuffer sb = new StringBuffer(1024*256);

		try {
			while ((inputLine = in.readLine()) != null) {
				sb.append(inputLine).append('\n');
			}
		} finally {
			in.close();
		}

		JSONObject obj = new JSONObject(sb.toString()); 

		// A reply without a "bid" array, such as an error object, throws JSONException here.
		JSONArray jarr = obj.getJSONArray("bid");

		for ( int i = 0 ; i < ORDER_DEPTH ; i++ ) {

			if ( i >= jarr.length() ) break;

			JSONObject obj_bid = jarr.getJSONObject(i);                                                   
			double prc = obj_bid.getDouble("price");
			double vol = obj_bid.getDouble("qty");                                                                 

			ob.mBuyPrc[i] = prc;
			ob.mBuyVol[i] = vol;      
		}

		jarr = obj.getJSONArray("ask");

		for ( int i = 0 ; i < ORDER_DEPTH ; i++ ) {
			if ( i >= jarr.length() ) break;
			JSONObject obj_ask = jarr.getJSONObject(i);                                                   
			double prc = obj_ask.getDouble("price");
			double vol = obj_ask.getDouble("qty");                                                                 
			ob.mSellPrc[i] = prc;
			ob.mSellVol[i] = vol;      
		}

		return ob;
	}	
	
	/**
	 * Uses singular "bid" and "ask" keys like getCNOOrder, but volume comes from "size" rather
	 * than "qty".
	 */
	private static OrderBook getHitOrder(String pair) throws Exception {

		String surl = "https://api.hitbtc.com/api/2/public/orderbook/" + pair;

		OrderBook ob = new OrderBook(ORDER_DEPTH);

		BufferedReader in = new BufferedReader(new InputStreamReader(getHTTPis(surl)));
		String inputLine;
		StringBuffer sb = new StringBuffer(1024*128);

		try {
			while ((inputLine = in.readLine()) != null) {
				sb.append(inputLine).append('\n');
			}
		} finally {
			in.close();
		}

		JSONObject obj = new JSONObject(sb.toString()); 

		// No depth is passed in the URL, so a full book may be read and then cut to ORDER_DEPTH
		// levels.
		JSONArray jarr = obj.getJSONArray("bid");

		for ( int i = 0 ; i < ORDER_DEPTH ; i++ ) {

			if ( i >= jarr.length() ) break;

			JSONObject obj_bid = jarr.getJSONObject(i);                                                   
			double prc = obj_bid.getDouble("price");
			double vol = obj_bid.getDouble("size");                                                                 
			ob.mBuyPrc[i] = prc;
			ob.mBuyVol[i] = vol;      
		}

		jarr = obj.getJSONArray("ask");

		for ( int i = 0 ; i < ORDER_DEPTH ; i++ ) {
			if ( i >= jarr.length() ) break;
			JSONObject obj_ask = jarr.getJSONObject(i);                                                   
			double prc = obj_ask.getDouble("price");
			double vol = obj_ask.getDouble("size");                                                                 
			ob.mSellPrc[i] = prc;
			ob.mSellVol[i] = vol;      
		}

		return ob;
	}		

	
	/**
	 * Logs every slot of both sides, including slots no fetch filled, and assumes each volume
	 * array is at least as long as its matching price array.
	 */
	static void printOB(OrderBook ob) {

		for ( int i = 0 ; i < ob.mBuyPrc.length ; i++ ) {

			U.print("BUY ord p " + ob.mBuyPrc[i] + " ord v " + ob.mBuyVol[i]);
		}

		// Sell levels are logged after all buy levels, in slot order from 0 upward.
		for ( int i = 0 ; i < ob.mSellPrc.length ; i++ ) {

			U.print("SEL ord p " + ob.mSellPrc[i] + " ord v " + ob.mSellVol[i]);
		}
	}	
}
