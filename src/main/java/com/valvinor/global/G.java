/*
 * Central table of exchange IDs, names, nicknames, icons, default pairs, chart intervals, number
 * formats and string constants. Per-exchange lookups go through getExIdx, which finds an ID's
 * position in ALL_EXCHANGEID; that position then indexes the parallel arrays ALL_EXCHANGE,
 * ALL_EXCHANGEFull, EXCHANGENICK, EXCHANGEICO and COMBOpair. IDs outside that list, such as
 * EXID_CC and EXID_WTCH, take special branches that read fields of the pair string, split on '~'
 * or '-', instead.
 */
package com.valvinor.global;

import com.valvinor.realtimewidget.R;

import java.text.DecimalFormat;

public class G {

    public static final boolean PRO = false;
    public static final int EXID_PL = 0;
    public static final int EXID_BF = 1;
    public static final int EXID_KK = 2;
    public static final int EXID_GD = 3;
    public static final int EXID_HUB = 4;
    public static final int EXID_CHB = 5;
    public static final int EXID_OK = 6;
    public static final int EXID_BTX = 7;
    public static final int EXID_BTH = 8;
    public static final int EXID_CCK = 9;
    public static final int EXID_BFL = 10;
    public static final int EXID_BST = 11;
    public static final int EXID_CNO = 12;
    public static final int EXID_HIT = 13;
    public static final int EXID_BNC = 14;
    public static final int EXID_OKEX = 15;
    public static final int EXID_OKKR = 16;
    public static final int EXID_UPT = 20;
    public static final int EXID_WTCH = 97;
    public static final int EXID_CC = 98;
    public static final int EXID_MKC = 99;
    public static final int EXID_FAV = 100;

    public static final int EXID_DEFAULT = EXID_BNC;

    /**
     * Its order differs from ALL_EXCHANGEID, so positions in this array cannot index the parallel
     * name, nick, icon or pair arrays.
     */
    public static final int[] SupportedExIdList = {EXID_BF,EXID_BNC,EXID_OKEX,EXID_HIT,EXID_KK,EXID_BTX,EXID_BST,EXID_PL,EXID_GD,EXID_BTH ,EXID_UPT,EXID_BFL};
    public static final String[] PUB_CCPair = {"gemini~btcusd", "quoine~btcjpy", "cexio~btcusd"};
    public final static String[] ALL_EXCHANGEFull = {"Poloniex", "Bitfinex", "Kraken", "Coinbase", "HUOBI", "CHBTC", "OKCoin", "Bittrex", "Bithumb", "Coincheck", "Bitflyer", "Bitstamp", "Coinone", "HitBTC", "Binance","OKEX", "UPBit", "Market Cap."};
    private final static String[] ALL_EXCHANGE = {"POLONIEX(PL)", "BITFINEX(BF)", "KRAKEN(KK)", "Coinbase(CBS)", "HUOBI(HUB)", "CHBTC(CHB)", "OKCoin(OK)", "BITTREX(BTX)", "Bithumb(BTH)", "Coincheck(CCK)", "Bitflyer(BFL)", "Bitstamp(BST)", "Coinone(CNO)", "HitBTC(HIT)", "Binance(BNC)","OKEX(OKX)", "UPbit(UPT)", "Market Cap.(MKC)"};
    /**
     * Adding an exchange means inserting at the same position here and in ALL_EXCHANGE,
     * ALL_EXCHANGEFull, EXCHANGENICK, EXCHANGEICO and COMBOpair, or every lookup after that
     * position shifts.
     */
    private static final int[] ALL_EXCHANGEID = {EXID_PL, EXID_BF, EXID_KK, EXID_GD, EXID_HUB, EXID_CHB, EXID_OK, EXID_BTX, EXID_BTH, EXID_CCK, EXID_BFL, EXID_BST, EXID_CNO, EXID_HIT, EXID_BNC,EXID_OKEX, EXID_UPT,EXID_MKC};
    private static final String[] EXCHANGENICK = {"PL", "BF", "KK", "CBS", "HUB", "CHB", "OK", "BTX", "BTH", "CCK", "BFL", "BST", "CNO", "HIT", "BNC","OKX", "UPT","MKC"};
    private static final int[] EXCHANGEICO = {R.mipmap.pl, R.mipmap.bf, R.mipmap.kk, R.mipmap.gd, R.mipmap.hub, R.mipmap.chb, R.mipmap.ok, R.mipmap.btx, R.mipmap.bth, R.mipmap.cck, R.mipmap.bfl, R.mipmap.bst, R.mipmap.cno, R.mipmap.hit, R.mipmap.bnc,R.mipmap.okex, R.mipmap.up,R.mipmap.mkc};

    public static String ShowAll = "Show All...";

    /**
     * Rows follow ALL_EXCHANGEID order, as the row comments mark; the last row holds the same
     * strings as COMBOpair_MKC.
     */
    private static final String[][] COMBOpair = {{"USDT_BTC", "USDT_ETH", "USDT_XRP", "USDT_LTC", "USDT_DASH", "BTC_ETH", "BTC_XRP", "BTC_ETC", "BTC_LTC", "BTC_DASH", "__SHOWALL__"},
/*BF*/{"tBTCUSD", "tETHUSD", "tDSHUSD", "tLTCUSD", "tETCUSD", "tIOTUSD", "__SHOWALL__"},
/*KK*/{"XBTEUR", "XBTUSD", "ETHEUR", "ETHUSD", "ETHXBT", "LTCEUR", "__SHOWALL__"},
/*GD*/{"BTC-USD", "BTC-EUR", "BTC-GBP", "ETH-USD", "ETH-EUR", "ETH-BTC", "LTC-USD", "LTC-EUR", "LTC-BTC"},
/*HUB*/{"BTC/CNY", "LTC/CNY", "BTC/USD"},
/*CHB*/{"btc_cny", "ltc_cny", "eth_cny", "etc_cny", "bts_cny", "eos_cny", "bcc_cny", "qtum_cny"},
/*OK*/{"btc_cny", "ltc_cny", "eth_cny", "etc_cny", "bcc_cny"},
/*BTX*/{"BTC-USD", "ETH-USD", "XRP-USD", "LTC-USD", "EOS-USD", "__SHOWALL__"},
/*BTH*/{"BTC", "ETH", "DASH", "LTC", "ETC", "XRP", "BCH", "XMR", "QTUM", "EOS", "__SHOWALL__"},
/*CCK*/{"btc_jpy", "eth_jpy", "etc_jpy", "xrp_jpy", "dash_jpy", "ltc_jpy", "eth_btc"},
/*BFL*/{"BTC_JPY", "ETH_BTC", "BCH_BTC"},
/*BST*/{"btcusd", "btceur", "eurusd", "xrpusd", "xrpeur", "xrpbtc", "ltcusd", "ltceur", "ltcbtc", "ethusd", "etheur", "ethbtc", "bchusd", "bcheur", "bchbtc"},
/*CNO*/{"btc", "eth", "bch", "etc", "xrp", "qtum", "ltc", "iota", "btg", "omg", "eos"},
/*HIT*/{"BTCUSD", "ETHUSD", "LTCUSD", "ETHBTC", "XMRBTC", "IOTAUSD", "__SHOWALL__"},
/*BNC*/{"BTCUSDT", "ETHUSDT", "ETHBTC", "LTCBTC", "XMRBTC", "IOTABTC", "__SHOWALL__"},
/*OKX*/{"BTC-USDT", "ETH-USDT", "BCH-USDT","ETH-BTC","XRP-BTC","IOTA-BTC", "__SHOWALL__"},
/*UPT*/{"KRW-BTC", "KRW-ETH", "KRW-XRP", "KRW-BCH",  "__SHOWALL__"},
/*MKC*/{"ALL", "TOP2","TOP10", "TOP20", "TOP50","TOP100"}};

    /**
     * Labels paired by position with COMBOpair_MKC.
     */
    private static final String[] COMBOdisp_MKC = {"All coins", "TOP2","TOP10", "TOP20", "TOP50","TOP100"};
    private static final String[] COMBOpair_MKC = {"ALL", "TOP2","TOP10", "TOP20", "TOP50","TOP100"};

    /**
     * Lengths in seconds that match the CHART_ constants; INTERVALCCint adds the 6h, 12h, 3d and
     * 7d steps.
     */
    public final static int[] INTERVALint = {60, 300, 900, 1800, 3600, 14400, 86400};
    public final static int[] INTERVALCCint = {60, 300, 900, 1800, 3600, 14400, 21600, 43200, 86400, 259200, 604800};
    public final static int CHART_1M = 60;
    public final static int CHART_5M = 300;
    public final static int CHART_15M = 900;
    public final static int CHART_30M = 1800;
    public final static int CHART_1H = 3600;
    public final static int CHART_2H = 7200;
    public final static int CHART_4H = 14400;
    public final static int CHART_6H = 21600;
    public final static int CHART_12H = 43200;
    public final static int CHART_1D = 86400;
    public final static int CHART_2D = 172800;
    public final static int CHART_3D = 259200;
    public final static int CHART_50D = 4320000;
    public final static int CHART_7D = 604800;

    public final static int FAV_PAGE_NUM = 5;

    public static int TOP_CAP = 200;

    public static final int EXID_INVALID = -1;
    public final static int DELAY_EACH = 300;
    public final static int DELAY_ALARM = 800;

    public final static String ALARM_REFRESH = "ARMREF_";
    public final static String PRO_REFRESH = "PROREF_";
    public final static String REFRESH_ALL = "ALLREF_";
    public final static String CLICK_REFRESH = "CLKREF_";
    public final static String CLICK_CFG = "CLKCFG_";
    public final static String WID = "_widgetID_";
    public final static String ProChk = "_lastcheck_";

    /**
     * Opaque grey packed as an ARGB int.
     */
    public static final int DARK_COL = 0xFF555555;

    /**
     * EXID_CC is checked first because it has no slot in ALL_EXCHANGEID; any other ID missing from
     * that list yields null.
     */
    public static String getEXName(int ex) {
        if(ex == EXID_CC)
            return "CryptCmpAPI";
        for(int i =0; i<ALL_EXCHANGEID.length; i++) {
            if (ALL_EXCHANGEID[i] == ex)
                return ALL_EXCHANGE[i];
        }
        return null;
    }

    /**
     * For EXID_CC and EXID_WTCH the name is the text before the first '~', so "abc~btcusd" gives
     * "abc". pr is read only on those paths, so it may be null for other IDs.
     */
    public static String getEXFullName(int ex, String pr) {
        if(ex == EXID_CC)
            return pr.split("~")[0];
        if(ex == EXID_WTCH)
            return pr.split("~")[0];
        for(int i =0; i<ALL_EXCHANGEID.length; i++) {
            if (ALL_EXCHANGEID[i] == ex)
                return ALL_EXCHANGEFull[i];
        }
        return null;
    }

    /**
     * ex must be EXID_CC, EXID_WTCH or an ID in ALL_EXCHANGEID; otherwise getExIdx returns -1 and
     * the array access throws ArrayIndexOutOfBoundsException.
     */
    public static String getEXNick(int ex, String pr) {

        if(ex == EXID_CC){
            return getCCExNick(pr.split("~")[0]);
        }
        if(ex == EXID_WTCH){
            return getCCExNick(pr.split("~")[0].toUpperCase());
        }
        return EXCHANGENICK[getExIdx(ex)];
    }

    /**
     * Shortens a name to at most four uppercase letters. For example, "bitxyzqq" becomes
     * "BITXYZQQ", then "BTXYZQQ", and finally "BTXY" from the substring.
     */
    public static String getCCExNick(String src) {
        String ret = src.trim().toUpperCase();
        if (ret.length() <= 4)
            return ret;

        if(ret.startsWith("BIT"))
            return (getCCExNick(ret.replace("BIT","BT")));
        else if(ret.startsWith("COIN"))
            return (getCCExNick(ret.replace("COIN","CN")));
        else
            return ret.substring(0,4);
    }

    /**
     * EXID_CC has its own icon; other IDs have the same precondition as getEXNick.
     */
    public static int getEXIcon(int ex) {
        if(ex == EXID_CC)
            return R.mipmap.bank;

        return EXCHANGEICO[getExIdx(ex)];
    }

    /**
     * Linear search; -1 means not found and is no valid index, so callers that index arrays with
     * the result need a known ID.
     */
    public static int getExIdx(int ex) {
        for(int i =0; i<ALL_EXCHANGEID.length; i++) {
            if (ex == ALL_EXCHANGEID[i])
                return i;
        }
        return -1;
    }

    /**
     * EXID_MKC is answered from COMBOpair_MKC before the lookup. The shared array itself is
     * returned, so callers must not modify it.
     */
    public static String[] getPairs(int ex) {
        if(ex==EXID_MKC)
            return COMBOpair_MKC;
        return COMBOpair[getExIdx(ex)];
    }

    public static DecimalFormat df10000 = new DecimalFormat("###,###,###,###");
    public static DecimalFormat df100 = new DecimalFormat("###,###.##");
    public static DecimalFormat df0 = new DecimalFormat("#.########");
    public static DecimalFormat dftickprc = new DecimalFormat("###,##0.00000000");

    /**
     * The thresholds pick the precision. At or above 10000 the result is a grouped whole number
     * (12345.6 gives "12,346"); from 100 it keeps up to 2 decimals (1234.567 gives "1,234.57");
     * below 100, negatives included, it keeps up to 8 decimals without grouping.
     */
    public static String CommFormat(double a) {
        if (a >= 10000)
            return (df10000.format(a));
        else if (a >= 100)
            return (df100.format(a));
        else
            return (df0.format(a));
    }

    /**
     * For EXID_WTCH, takes the second '~' field, uppercases it and strips base, also uppercased,
     * so "x~btcusd" with base "usd" gives "BTC". EXID_UPT gives the same result as the
     * two-argument form.
     */
    public static String getToString(int ex, String pr, String base) {
        if(ex == EXID_WTCH) {
            String to = pr.split("~")[1];
            return to.toUpperCase().replace(base.toUpperCase(), "");
        }
        else if(ex == EXID_UPT){
            return pr.split("-")[0];
        }
            return (getToString(ex,pr));
    }

    /**
     * Picks one field of pr by exchange. EXID_CC takes the third '~' field, EXID_WTCH the second,
     * EXID_UPT the text before '-' ("KRW-BTC" gives "KRW"), and any other ID gets the whole
     * string. A pr with too few fields throws ArrayIndexOutOfBoundsException.
     */
    public static String getToString(int ex, String pr) {
        if(ex == EXID_CC)
            return pr.split("~")[2];
        else if(ex == EXID_WTCH)
            return pr.split("~")[1];
        else if(ex == EXID_UPT)
            return pr.split("-")[0];
        else
            return pr;
    }

    /**
     * Unlike getToString, base is removed before uppercasing, so it must match the case of the
     * stored field.
     */
    public static String getFromString(int ex, String pr, String base) {
        if(ex == EXID_WTCH) {
            String from = pr.split("~")[1];
            return from.replace(base,"").toUpperCase();
        }
        return (getFromString(ex,pr));
    }

    /**
     * EXID_CC and EXID_WTCH both take the second '~' field, EXID_UPT the text after the first '-'
     * ("KRW-BTC" gives "BTC"), and other IDs return pr unchanged.
     */
    public static String getFromString(int ex, String pr) {
        if(ex == EXID_CC)
            return pr.split("~")[1];
        else if(ex == EXID_WTCH)
            return pr.split("~")[1];
        else if(ex == EXID_UPT)
            return pr.split("-")[1];
        else
            return pr;
    }

    /**
     * Clamps before formatting to keep the text short: 1500 gives "+999.99" and -120 gives
     * "-99.99". The pattern adds a + or - prefix and keeps at most two decimals, so 3.456 gives
     * "+3.46".
     */
    public static String getTickChangeString(double a) {
        DecimalFormat df = new DecimalFormat("+#.##;-#.##");
        if(a >= 1000)
            a = 999.99;
        else if (a <= -99.99)
            a = -99.99;
        return df.format(a);
    }
    public static boolean PROSub = false;

    /**
     * Returns false only for the listed IDs, EXID_INVALID among them; any other int, including IDs
     * absent from ALL_EXCHANGEID such as EXID_WTCH, returns true.
     */
    public static boolean isSupportedEx(int ex) {
        if(ex==EXID_CC || ex==EXID_CHB||ex==EXID_OK||ex==EXID_HUB||ex==EXID_INVALID||ex==EXID_MKC || ex==EXID_CCK)
            return false;
        return true;
    }
}
