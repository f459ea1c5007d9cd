/*
 * Static helpers for exchange ids and pair nicks. getDispName turns an exchange's raw pair nick
 * into "BASE/QUOTE" text, using a rule for each exchange id. Ids that concatenate base and quote
 * go through getDispLast, which splits off a known quote suffix using replaceLast or
 * String.replace. getFrom takes the base part of that display name.
 */
package com.valvinor.exchanges;

import com.valvinor.global.G;

public class EXUtil {

    /**
     * isSupportedEx does not read this array; the two are kept separately.
     */
    public static final int SupportedExIdList [] = {G.EXID_BF, G.EXID_BNC, G.EXID_OKEX, G.EXID_HIT, G.EXID_KK, G.EXID_BTX, G.EXID_BST, G.EXID_PL, G.EXID_GD, G.EXID_BTH, G.EXID_UPT, G.EXID_BFL};

    /**
     * Works as an exclusion list: only the seven ids checked here return false, and any other id
     * returns true.
     */
    public static boolean isSupportedEx(int ex) {
        if (ex==G.EXID_CC) return false;
        if (ex==G.EXID_OK) return false;
        if (ex==G.EXID_CHB) return false;
        if (ex==G.EXID_HUB) return false;
        if (ex==G.EXID_INVALID) return false;
        if (ex==G.EXID_MKC) return false;
        if (ex==G.EXID_CCK) return false;
        return true;
    }

    public static String getDispName(int ex, String nick) {
        // The show-all marker is checked before any exchange rule, so it wins for every id.
        if (nick.contains("__SHOWALL__")) return G.ShowAll;
        if (ex==G.EXID_CC) {
            // Needs at least three '~' parts, or an ArrayIndexOutOfBoundsException is thrown. For
            // example, "a~ETH~BTC" gives "ETH/BTC".
            String[] nicks = nick.split("~");
            return nicks[1]+"/"+nicks[2];
        }
        if (ex==G.EXID_BTX) {
            return nick.toUpperCase().replace("-", "/");
        }
        if (ex==G.EXID_UPT) {
            // The parts are swapped: "KRW-BTC" gives "BTC/KRW".
            String[] nicks = nick.split("-");
            return nicks[1]+"/"+nicks[0];
        }
        if (ex==G.EXID_OKEX) {
            return nick.toUpperCase().replace("-", "/");
        }
        // Parts are swapped, so "aaa_bbb" shows as "bbb/aaa". UPT does the same with '-'.
        if (ex==G.EXID_PL) {
            String[] nicks = nick.split("_");
            return nicks[1]+"/"+nicks[0];
        }

        if (ex == G.EXID_BTH) {
            // The nick is the base alone, so "BTC" gives "BTC/KRW".
            return nick+"/KRW";
        }

        if (ex == G.EXID_WTCH) {
            // Uses the upper-cased second '~' part and then suffix splitting, so "a~ethbtc" gives
            // "ETH/BTC".
            String[] nicks = nick.split("~");
            return getDispLast(nicks[1].toUpperCase());
        }

        if (ex == G.EXID_BF) {
            // Drops the first character. "xETH:BTC" splits on ':' into "ETH/BTC", while "xETHBTC"
            // goes to suffix matching and also gives "ETH/BTC".
            String str = nick.substring(1);
            if (str.contains(":")) {
                String[] nicks = str.split(":");
                return nicks[0]+"/"+nicks[1];
            } else return getDispLast(str);
        }

        if (ex == G.EXID_HIT) {
            return getDispLast(nick);
        }

        if (ex == G.EXID_BNC) {
            return getDispLast(nick);
        }

        if (ex == G.EXID_KK) {
            // Every "XBT" is rewritten before matching, so "XBTUSD" becomes "BTCUSD" and then
            // "BTC/USD".
            return getDispLast(nick.replace("XBT", "BTC"));
        }


        // Any other id returns the nick unchanged.
        return nick;

    }

    public static String getFrom(int ex, String nick) {
        // Takes the text before the first '/'. If the display name has no '/', the whole name is
        // returned.
        String disp = getDispName(ex, nick);
        String[] npairs = disp.split("/");
        return npairs[0];
    }

    public static String getTo(int ex, String nick) {
        // Returns null for every input.
        return null;
    }

    /**
     * The first matching suffix wins, so list order decides which quote is split off. replace
     * changes every occurrence of the suffix, replaceLast only the last one. TUSD is split off
     * only after a base of three or more letters, so a six-letter symbol such as IOTUSD stays
     * IOT/USD.
     */
    static String getDispLast(String nickn){
         // With no matching suffix, the input is returned unchanged. For example, "ADAETH" gives
         // "ADA/ETH" through replaceLast.
         if(nickn.endsWith("USDT")) return nickn.replace("USDT","/USDT");
         else if(nickn.endsWith("BTC")) return replaceLast(nickn, "BTC","/BTC");
         else if(nickn.endsWith("ETH")) return replaceLast(nickn, "ETH","/ETH");
         else if(nickn.endsWith("BNB")) return nickn.replace("BNB","/BNB");
         else if(nickn.endsWith("TUSD") && nickn.length() > 6) return nickn.replace("TUSD", "/TUSD");
         else if(nickn.endsWith("USD")) return replaceLast(nickn, "USD","/USD");
         else if(nickn.endsWith("EUR")) return replaceLast(nickn, "EUR","/EUR");
         else if(nickn.endsWith("NGN")) return nickn.replace("NGN","/NGN");
         else if(nickn.endsWith("PAX")) return nickn.replace("PAX","/PAX");
         else if(nickn.endsWith("RUB")) return replaceLast(nickn, "RUB","/RUB");
         else if(nickn.endsWith("AUD")) return replaceLast(nickn, "AUD","/AUD");
         else if(nickn.endsWith("CNY")) return replaceLast(nickn, "CNY","/CNY");
         else if(nickn.endsWith("PHP")) return replaceLast(nickn, "PHP","/PHP");
         else if(nickn.endsWith("SGD")) return replaceLast(nickn, "SGD","/SGD");
         else if(nickn.endsWith("HKD")) return replaceLast(nickn, "HKD","/HKD");
         else if(nickn.endsWith("INR")) return replaceLast(nickn, "INR","/INR");
         else if(nickn.endsWith("TRY")) return nickn.replace("TRY", "/TRY");
         else if(nickn.endsWith("USDC")) return nickn.replace("USDC", "/USDC");
         else if(nickn.endsWith("USDS")) return replaceLast(nickn, "USDS","/USDS");
         else if(nickn.endsWith("UST")) return nickn.replace("UST","/UST");
         else if(nickn.endsWith("JPY")) return nickn.replace("JPY","/JPY");
         else if(nickn.endsWith("KRW")) return nickn.replace("KRW","/KRW");
         else if(nickn.endsWith("IDR")) return nickn.replace("IDR","/IDR");
         else if(nickn.endsWith("GBP")) return nickn.replace("GBP","/GBP");
         else if(nickn.endsWith("DAI")) return nickn.replace("DAI","/DAI");
         else if(nickn.endsWith("EOS")) return nickn.replace("EOS","/EOS");
         else if(nickn.endsWith("XCH")) return nickn.replace("XCH","/XCH");
         else if(nickn.endsWith("XLM")) return nickn.replace("XLM","/XLM");
         else if(nickn.endsWith("EURS")) return nickn.replace("EURS","/EURS");
         else if(nickn.endsWith("EOSDT")) return nickn.replace("EOSDT","/EOSDT");
         else if(nickn.endsWith("USDT20")) return nickn.replace("USDT20","/USDT20");
         else if(nickn.endsWith("USDC")) return nickn.replace("USDC","/USDC");
         else if(nickn.endsWith("BCH")) return nickn.replace("BCH","/BCH");
         else if(nickn.endsWith("CAD")) return nickn.replace("CAD","/CAD");
         else if(nickn.endsWith("KRWB")) return nickn.replace("KRWB", "/KRWB");
         else return nickn;
    }

    static String replaceLast(String nickn, String oldstr, String newstr){
        // Splices newstr in at the last occurrence only, so "BTCBTC" with "BTC" gives "BTC/BTC".
        // If oldstr is absent, nickn is returned as is.
        int i = nickn.lastIndexOf(oldstr);
        if(i > -1)
            return nickn.substring(0, i) + newstr + nickn.substring(i + oldstr.length(), nickn.length());
        return nickn;
    }
}
