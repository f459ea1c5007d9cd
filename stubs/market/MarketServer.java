// Stand-in for the public market APIs that the app calls (see the class comment): not the service's own code.
package market;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the public market APIs that the app calls at their real host names (the exchanges,
 * cryptowat.ch, CoinGecko, CoinMarketCap, the FX services and the AWS Cognito/DynamoDB calls that
 * feed bitFlyer's and Bitstamp's charts). The servers can't be reached here, so this one answers
 * on 127.0.0.1:443 and :80 from one market model, read from a data file (stubs/market.txt, or the
 * file that -Dmarket.data names): every figure is computed from the model, the request and the
 * time. The JVM that runs the app reaches it through a hosts file and a trust store (scripts/stub.sh).
 */
public class MarketServer {
    static class Asset {
        String sym, name;
        double usd, supply, swing;
        boolean fiat;
    }

    static class Pair {
        String ex, sym, base, quote;
    }

    final Map<String, Asset> assets = new LinkedHashMap<>();
    /** Exchange name to its pairs, by the exchange's own symbol. */
    final Map<String, Map<String, Pair>> exchanges = new LinkedHashMap<>();
    final Map<String, String> nicks = new LinkedHashMap<>();
    HttpsServer https;
    HttpServer http;

    public MarketServer(String dataFile) throws Exception {
        for (String line : Files.readAllLines(Paths.get(dataFile))) {
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("asset") || f[0].equals("fx")) {
                Asset a = new Asset();
                a.sym = f[1];
                a.fiat = f[0].equals("fx");
                a.name = a.fiat ? f[1] : f[2].replace('_', ' ');
                a.usd = a.fiat ? 1 / Double.parseDouble(f[2]) : Double.parseDouble(f[3]);
                a.supply = a.fiat ? 0 : Double.parseDouble(f[4]);
                a.swing = a.fiat ? 0 : f.length > 5 ? Double.parseDouble(f[5]) : 0.03;
                assets.put(a.sym, a);
            } else if (f[0].equals("ex")) {
                nicks.put(f[2], f[1]);
                Map<String, Pair> pairs = new LinkedHashMap<>();
                for (int i = 3; i < f.length; i++) {
                    Pair p = new Pair();
                    p.ex = f[1];
                    p.sym = f[i].substring(0, f[i].indexOf('='));
                    p.base = f[i].substring(f[i].indexOf('=') + 1, f[i].indexOf('/'));
                    p.quote = f[i].substring(f[i].indexOf('/') + 1);
                    pairs.put(p.sym, p);
                }
                exchanges.put(f[1], pairs);
            }
        }
    }

    /** Starts HTTPS on 443 with the key in keyStore (PKCS12, password pass) and HTTP on 80, on 127.0.0.1 only. */
    public void start(String keyStore, String pass) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            ks.load(in, pass.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        for (HttpServer s : new HttpServer[]{https, http}) {
            s.createContext("/", this::handle);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
    }

    /**
     * Starts the stand-in in a JVM of its own (Robolectric's security provider in the app's JVM
     * would serve its TLS) and waits until it listens; it ends with the calling JVM at the latest.
     */
    public static Process spawn(String dataFile) throws Exception {
        String cp = Paths.get(MarketServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp, MarketServer.class.getName(),
                dataFile, "target/stub/stub.p12", "stubpass").redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        if (line == null || !line.startsWith("market stand-in listening")) throw new IllegalStateException("market stand-in: " + line);
        return p;
    }

    /** Runs the stand-in until the process ends: [data file] [key store] [password]. */
    public static void main(String[] args) throws Exception {
        new MarketServer(args.length > 0 ? args[0] : "stubs/market.txt")
                .start(args.length > 1 ? args[1] : "target/stub/stub.p12", args.length > 2 ? args[2] : "stubpass");
        System.out.println("market stand-in listening on 127.0.0.1:443 and :80");
        System.out.flush();
    }

    // ---------------------------------------------------------------- the model

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static double phase(String s) {
        return (s.hashCode() & 0xffff) / 65536.0 * 2 * Math.PI;
    }

    /** An asset's USD value at time t: its base value moving in waves of about three days, two hours and 20 minutes. */
    double usd(String sym, long t) {
        Asset a = assets.get(sym);
        double f = phase(sym);
        // Values come from fixed sine waves of time, with the asset's swing as amplitude, unlike
        // real markets, where prices come from trading; two requests in the same second get the
        // same figure.
        return a.usd * (1 + a.swing * (Math.sin(2 * Math.PI * t / 270000 + f)
                + 0.4 * Math.sin(2 * Math.PI * t / 7100 + 2 * f) + 0.05 * Math.sin(2 * Math.PI * t / 1300 + 3 * f)));
    }

    /** A pair's price at time t, with each exchange a little off the others. */
    double price(Pair p, long t) {
        // Exchanges differ only by a fixed factor taken from the name's hash: floorMod gives 0 to
        // 10, so the offset runs from -0.5% to +0.5%, while real exchanges drift apart through
        // their own trades.
        double off = (Math.floorMod(p.ex.hashCode(), 11) - 5) * 0.001;
        return round(usd(p.base, t) / usd(p.quote, t) * (1 + off));
    }

    /** The current price of an exchange's pair, as the stand-in answers it now. */
    public double price(String ex, String sym) {
        return price(pair(ex, sym), now());
    }

    /** The current USD value of an asset or currency. */
    public double usd(String sym) {
        return usd(sym, now());
    }

    /** An asset's circulating supply. */
    public double supply(String sym) {
        return assets.get(sym).supply;
    }

    double vol(Pair p, long start, int period) {
        double f = phase(p.ex + p.sym);
        return round(assets.get(p.base).supply * 2e-6 * period / 3600 * (1.2 + Math.sin(start / (double) period * 1.7 + f)));
    }

    static double round(double x) {
        if (x == 0 || Double.isNaN(x)) return 0;
        double scale = Math.pow(10, 7 - Math.floor(Math.log10(Math.abs(x))));
        return Math.round(x * scale) / scale;
    }

    /** Candles [start, open, high, low, close, volume], newest first: the current one and n-1 before it. */
    List<double[]> candles(Pair p, int period, int n) {
        List<double[]> out = new ArrayList<>();
        long t = now(), cur = t - t % period;
        for (int k = 0; k < n; k++) {
            long s = cur - (long) k * period;
            double o = price(p, s), c = price(p, Math.min(s + period - 1, t));
            // High and low lie just 0.1% beyond open and close, and volume follows a wave, where
            // real candles reflect actual trades.
            out.add(new double[]{s, o, round(Math.max(o, c) * 1.001), round(Math.min(o, c) * 0.999), c, vol(p, s, period)});
        }
        return out;
    }

    /** Candles whose start lies in [from, now], newest first. */
    List<double[]> candlesSince(Pair p, int period, long from, int max) {
        long t = now();
        int n = (int) Math.max(1, Math.min(max, (t - t % period - from) / period + 1));
        return candles(p, period, n);
    }

    /** Trades [time, price, amount], newest first, one every 15 s, from now back to since. */
    List<double[]> trades(Pair p, long since, long until, int max) {
        List<double[]> out = new ArrayList<>();
        // Trades are evenly spaced, one every 15 seconds, each at the model price, unlike real
        // trade feeds.
        for (long s = Math.min(now(), until) / 15 * 15; s >= since && out.size() < max; s -= 15)
            out.add(new double[]{s, price(p, s), round(0.01 + 0.5 * Math.abs(Math.sin(s * 0.37 + phase(p.sym))))});
        return out;
    }

    /** depth levels [price, quantity] around the price: bids falling, asks rising. */
    List<double[]> book(Pair p, int depth, boolean bids) {
        List<double[]> out = new ArrayList<>();
        double c = price(p, now());
        long t = now();
        for (int i = 0; i < depth; i++) {
            // Levels sit 0.05% apart around the model price, so the best bid and best ask are
            // always 0.1% apart, where a real book's spread varies.
            double q = round((i + 1) * 0.4 * (1.2 + Math.sin(t / 5.0 + i + (bids ? 0 : 2))));
            out.add(new double[]{round(c * (1 + (bids ? -1 : 1) * 0.0005 * (i + 1))), q});
        }
        return out;
    }

    double change(Pair p) {
        double o = price(p, now() - 86400);
        return (price(p, now()) - o) * 100 / o;
    }

    double dayVol(Pair p) {
        return round(vol(p, now() - now() % 86400, 86400));
    }

    // ---------------------------------------------------------------- JSON and HTTP

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static List<Object> l(Object... v) {
        return new ArrayList<>(Arrays.asList(v));
    }

    static String json(Object o) {
        if (o == null) return "null";
        if (o instanceof String) return "\"" + ((String) o).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        if (o instanceof Double) {
            double d = (Double) o;
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
        }
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        StringBuilder sb = new StringBuilder();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                sb.append(sb.length() == 0 ? "{" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
            return sb.length() == 0 ? "{}" : sb.append('}').toString();
        }
        for (Object e : (List<?>) o) sb.append(sb.length() == 0 ? "[" : ",").append(json(e));
        return sb.length() == 0 ? "[]" : sb.append(']').toString();
    }

    static String time(String pattern, String zone, long secs) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone(zone));
        return f.format(new Date(secs * 1000));
    }

    static String iso(long secs) {
        return time("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "UTC", secs);
    }

    /** Candle period in seconds from the exchanges' names for it: 5m, 1D, M15, H4, MINUTE_5, HOUR_1, 24h, 240 (minutes). */
    static int seconds(String s) {
        Matcher k = Pattern.compile("([0-9]+)([mhdD])|([MHD])([0-9]+)|(MINUTE|HOUR|DAY)_([0-9]+)").matcher(s);
        if (!k.matches()) return Integer.parseInt(s) * 60;
        String unit = k.group(2) != null ? k.group(2) : k.group(3) != null ? k.group(3) : k.group(5).substring(0, 1);
        int n = Integer.parseInt(k.group(1) != null ? k.group(1) : k.group(4) != null ? k.group(4) : k.group(6));
        return n * (unit.equalsIgnoreCase("d") ? 86400 : unit.equals("h") || unit.equals("H") ? 3600 : 60);
    }

    static class Req {
        String host, path, body;
        String[] seg;
        Map<String, String> q = new LinkedHashMap<>();
        String target;

        String q(String k, String def) {
            return q.getOrDefault(k, def);
        }

        int qi(String k, int def) {
            return q.containsKey(k) ? Integer.parseInt(q.get(k)) : def;
        }
    }

    void handle(HttpExchange ex) {
        try {
            Req r = new Req();
            r.host = ex.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
            r.path = ex.getRequestURI().getRawPath();
            r.seg = r.path.replaceAll("^/|/$", "").split("/");
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) for (String kv : query.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) r.q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
            r.target = ex.getRequestHeaders().getFirst("X-Amz-Target");
            r.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object res;
            try {
                res = route(r);
            } catch (RuntimeException e) {
                res = null;
            }
            // Any failure inside a route, such as an unknown pair, becomes a 404 with one shared
            // JSON error, where each real service answers errors in its own form and status.
            byte[] out = (res == null ? "{\"error\":\"Unknown pair or request\"}" : json(res)).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", r.target != null ? "application/x-amz-json-1.0" : "application/json");
            ex.sendResponseHeaders(res == null ? 404 : 200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            ex.close();
        }
    }

    Pair pair(String exName, String sym) {
        Pair p = exchanges.get(exName).get(sym);
        if (p == null) throw new IllegalArgumentException("unknown pair " + sym);
        return p;
    }

    /** One row for each pair of an exchange, in the data file's order. */
    List<Object> rows(String exName, Function<Pair, Object> row) {
        List<Object> out = l();
        for (Pair p : exchanges.get(exName).values()) out.add(row.apply(p));
        return out;
    }

    /** The answer to one request, as the service at that host gives it; null for an unknown one. */
    Object route(Req r) throws Exception {
        switch (r.host) {
            case "api.binance.com":
            case "www.binance.com": return binance(r);
            case "api.bitfinex.com": return bitfinex(r);
            case "api.bithumb.com": return bithumb(r);
            case "api.bittrex.com": return bittrex(r);
            case "api.pro.coinbase.com": return coinbase(r);
            case "api.hitbtc.com": return hitbtc(r);
            case "api.kraken.com": return kraken(r);
            case "www.okex.com": return okex(r);
            case "poloniex.com": return poloniex(r);
            case "api.upbit.com": return upbit(r);
            case "api.bitflyer.jp": return bitflyer(r);
            case "www.bitstamp.net": return bitstamp(r);
            case "api.cryptowat.ch": return cryptowatch(r);
            case "api.coingecko.com": return coingecko(r);
            case "api.coinmarketcap.com": return coinmarketcap(r);
            case "openexchangerates.org":
            case "data.fixer.io":
            case "apilayer.net": return fx(r);
            case "cognito-identity.ap-northeast-2.amazonaws.com": return cognito(r);
            case "dynamodb.ap-northeast-2.amazonaws.com": return dynamodb(r);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- exchanges

    Object binance(Req r) {
        if (r.path.equals("/api/v3/ticker/24hr")) {
            if (r.q.containsKey("symbol")) return binanceTick(pair("binance", r.q.get("symbol")));
            return rows("binance", this::binanceTick);
        }
        Pair p = pair("binance", r.q("symbol", ""));
        if (r.path.equals("/api/v1/klines")) {
            int period = seconds(r.q("interval", "1h"));
            List<Object> rows = l();
            for (double[] c : candles(p, period, r.qi("limit", 500))) rows.add(0, l((long) c[0] * 1000, c[1], c[2], c[3], c[4], c[5], (long) c[0] * 1000 + period * 1000L - 1));
            return rows;
        }
        if (r.path.equals("/api/v1/depth")) return m("lastUpdateId", now(), "bids", pairs(book(p, r.qi("limit", 100), true)), "asks", pairs(book(p, r.qi("limit", 100), false)));
        return null;
    }

    Object binanceTick(Pair p) {
        return m("symbol", p.sym, "priceChangePercent", round(change(p)), "openPrice", price(p, now() - 86400), "lastPrice", price(p, now()), "volume", dayVol(p));
    }

    static List<Object> pairs(List<double[]> levels) {
        List<Object> out = l();
        for (double[] v : levels) out.add(l(v[0], v[1]));
        return out;
    }

    static List<Object> objs(List<double[]> levels, String pk, String qk) {
        List<Object> out = l();
        for (double[] v : levels) out.add(m(pk, v[0], qk, v[1]));
        return out;
    }

    Object bitfinex(Req r) {
        if (r.path.equals("/v1/symbols")) {
            List<Object> out = l();
            for (String s : exchanges.get("bitfinex").keySet()) out.add(s.substring(1).toLowerCase());
            return out;
        }
        if (r.path.equals("/v2/tickers")) {
            List<Object> out = l();
            for (String s : r.q("symbols", "").split(",")) {
                List<Object> row = bitfinexTick(pair("bitfinex", s));
                row.add(0, s);
                out.add(row);
            }
            return out;
        }
        if (r.seg[1].equals("ticker")) return bitfinexTick(pair("bitfinex", r.seg[2]));
        if (r.seg[1].equals("candles")) {
            String[] k = r.seg[2].split(":");
            List<Object> rows = l();
            for (double[] c : candles(pair("bitfinex", k[2]), seconds(k[1]), r.qi("limit", 120)))
                rows.add(l((long) c[0] * 1000, c[1], c[4], c[2], c[3], c[5]));
            return rows;
        }
        if (r.seg[1].equals("book")) {
            Pair p = pair("bitfinex", "t" + r.seg[2].toUpperCase());
            return m("bids", bitfinexBook(book(p, r.qi("limit_bids", 50), true)), "asks", bitfinexBook(book(p, r.qi("limit_asks", 50), false)));
        }
        return null;
    }

    List<Object> bitfinexTick(Pair p) {
        double c = price(p, now());
        // Bid and ask sizes are a fixed 1.0, where the real ticker gives the sizes actually on
        // offer.
        return l(round(c * 0.9995), 1.0, round(c * 1.0005), 1.0, round(c - price(p, now() - 86400)), round(change(p) / 100), c, dayVol(p), round(c * 1.01), round(c * 0.99));
    }

    List<Object> bitfinexBook(List<double[]> levels) {
        List<Object> out = l();
        for (double[] v : levels) out.add(m("price", v[0], "amount", v[1], "timestamp", now()));
        return out;
    }

    Object bithumb(Req r) {
        if (r.seg[1].equals("ticker") && r.seg[2].equals("ALL")) {
            Map<String, Object> data = m();
            for (Pair p : exchanges.get("bithumb").values())
                data.put(p.sym, m("opening_price", price(p, now() - 86400), "closing_price", price(p, now()), "units_traded_24H", dayVol(p), "fluctate_rate_24H", round(change(p))));
            data.put("date", now() * 1000);
            return m("status", "0000", "data", data);
        }
        Pair p = pair("bithumb", r.seg[2]);
        Object data;
        switch (r.seg[1]) {
            case "ticker":
                data = m("opening_price", price(p, now() - 86400), "closing_price", price(p, now()), "units_traded", dayVol(p), "fluctate_rate_24H", round(change(p)));
                break;
            case "candlestick":
                List<Object> rows = l();
                for (double[] c : candles(p, seconds(r.seg[3]), 500)) rows.add(0, l((long) c[0] * 1000, c[1], c[4], c[2], c[3], c[5]));
                data = rows;
                break;
            case "orderbook":
                int n = r.qi("count", 30);
                data = m("timestamp", now() * 1000, "order_currency", p.base, "payment_currency", p.quote,
                        "bids", objs(book(p, n, true), "price", "quantity"), "asks", objs(book(p, n, false), "price", "quantity"));
                break;
            case "transaction_history":
                List<Object> trd = l();
                for (double[] t : trades(p, 0, now(), r.qi("count", 20)))
                    trd.add(m("transaction_date", time("yyyy-MM-dd HH:mm:ss", "GMT+09", (long) t[0]), "type", "bid", "units_traded", t[2], "price", t[1], "total", round(t[1] * t[2])));
                data = trd;
                break;
            default:
                return null;
        }
        return m("status", "0000", "data", data);
    }

    Object bittrex(Req r) {
        if (r.path.equals("/v3/markets/tickers") || r.path.equals("/v3/markets/summaries")) {
            return rows("bittrex", p -> r.seg[2].equals("tickers") ? bittrexTick(p) :
                    m("symbol", p.sym, "high", round(price(p, now()) * 1.01), "low", round(price(p, now()) * 0.99), "volume", dayVol(p), "percentChange", round(change(p))));
        }
        Pair p = pair("bittrex", r.seg[2]);
        if (r.seg[3].equals("ticker")) return bittrexTick(p);
        if (r.seg[3].equals("orderbook"))
            return m("bid", objs(book(p, 25, true), "rate", "quantity"), "ask", objs(book(p, 25, false), "rate", "quantity"));
        if (r.seg[3].equals("candles")) {
            int period = seconds(r.seg[4]);
            int n = period == 60 ? 1440 : period == 300 ? 288 : period == 3600 ? 744 : 366;
            List<Object> rows = l();
            for (double[] c : candles(p, period, n))
                rows.add(0, m("startsAt", time("yyyy-MM-dd'T'HH:mm:ss'Z'", "UTC", (long) c[0]), "open", c[1], "high", c[2], "low", c[3], "close", c[4], "volume", c[5]));
            return rows;
        }
        return null;
    }

    Object bittrexTick(Pair p) {
        double c = price(p, now());
        return m("symbol", p.sym, "lastTradeRate", c, "bidRate", round(c * 0.9995), "askRate", round(c * 1.0005));
    }

    Object coinbase(Req r) {
        if (r.path.equals("/products")) {
            return rows("coinbase", p -> m("id", p.sym, "base_currency", p.base, "quote_currency", p.quote));
        }
        Pair p = pair("coinbase", r.seg[1]);
        if (r.seg[2].equals("ticker")) return m("price", price(p, now()), "volume", dayVol(p), "time", iso(now()));
        if (r.seg[2].equals("book")) return m("sequence", now(), "bids", coinbaseBook(book(p, 50, true)), "asks", coinbaseBook(book(p, 50, false)));
        if (r.seg[2].equals("candles")) {
            List<Object> rows = l();
            // Always returns the 300 latest candles of the granularity; start and end in the query
            // are not read, though Coinbase's candle endpoint honours them.
            for (double[] c : candles(p, r.qi("granularity", 60), 300)) rows.add(l((long) c[0], c[3], c[2], c[1], c[4], c[5]));
            return rows;
        }
        return null;
    }

    static List<Object> coinbaseBook(List<double[]> levels) {
        List<Object> out = l();
        for (double[] v : levels) out.add(l(Double.toString(v[0]), Double.toString(v[1]), 1));
        return out;
    }

    Object hitbtc(Req r) {
        if (r.path.equals("/api/2/public/ticker")) {
            return rows("hitbtc", this::hitbtcTick);
        }
        Pair p = pair("hitbtc", r.seg[4]);
        if (r.seg[3].equals("ticker")) return hitbtcTick(p);
        if (r.seg[3].equals("orderbook")) return m("ask", objs(book(p, 100, false), "price", "size"), "bid", objs(book(p, 100, true), "price", "size"));
        if (r.seg[3].equals("candles")) {
            List<Object> rows = l();
            for (double[] c : candles(p, seconds(r.q("period", "M30")), r.qi("limit", 100))) {
                Object row = m("timestamp", iso((long) c[0]), "open", c[1], "close", c[4], "min", c[3], "max", c[2], "volume", c[5]);
                if (r.q("sort", "ASC").equals("DESC")) rows.add(row);
                else rows.add(0, row);
            }
            return rows;
        }
        return null;
    }

    Object hitbtcTick(Pair p) {
        return m("symbol", p.sym, "last", price(p, now()), "open", price(p, now() - 86400), "volume", dayVol(p), "timestamp", iso(now()));
    }

    Object kraken(Req r) {
        Map<String, Object> res = m();
        if (r.seg[2].equals("AssetPairs")) {
            for (Pair p : exchanges.get("kraken").values()) res.put(p.sym, m("altname", p.sym, "base", p.base, "quote", p.quote));
            return m("error", l(), "result", res);
        }
        Pair p = pair("kraken", r.q("pair", ""));
        switch (r.seg[2]) {
            case "Ticker":
                double c = price(p, now());
                res.put(p.sym, m("a", l("" + round(c * 1.0005), "1", "1.000"), "b", l("" + round(c * 0.9995), "1", "1.000"),
                        "c", l("" + c, "0.05"), "v", l("" + dayVol(p), "" + dayVol(p)), "o", "" + price(p, now() - 86400)));
                break;
            case "OHLC":
                int period = r.qi("interval", 1) * 60;
                List<Object> rows = l();
                // The vwap slot repeats the close and the trade count is a fixed 10, where Kraken
                // gives a volume-weighted average price and a real count.
                for (double[] k : candlesSince(p, period, r.qi("since", 0), 720))
                    rows.add(0, l((long) k[0], "" + k[1], "" + k[2], "" + k[3], "" + k[4], "" + k[4], "" + k[5], 10));
                res.put(p.sym, rows);
                res.put("last", now() - now() % period);
                break;
            case "Depth":
                int n = r.qi("count", 100);
                List<Object> bids = l(), asks = l();
                for (double[] v : book(p, n, true)) bids.add(l("" + v[0], "" + v[1], now()));
                for (double[] v : book(p, n, false)) asks.add(l("" + v[0], "" + v[1], now()));
                res.put(p.sym, m("asks", asks, "bids", bids));
                break;
            default:
                return null;
        }
        return m("error", l(), "result", res);
    }

    Object okex(Req r) {
        if (r.path.equals("/api/spot/v3/instruments/ticker")) {
            return rows("okex", this::okexTick);
        }
        Pair p = pair("okex", r.seg[4]);
        switch (r.seg[5]) {
            case "ticker": return okexTick(p);
            case "candles":
                List<Object> rows = l();
                for (double[] c : candles(p, r.qi("granularity", 60), 200)) rows.add(l(iso((long) c[0]), c[1], c[2], c[3], c[4], c[5]));
                return rows;
            case "book":
                int n = r.qi("size", 200);
                List<Object> asks = l(), bids = l();
                // Asks come highest first, so the best ask closes the list.
                for (double[] v : book(p, n, false)) asks.add(0, l("" + v[0], "" + v[1], "1"));
                for (double[] v : book(p, n, true)) bids.add(l("" + v[0], "" + v[1], "1"));
                return m("asks", asks, "bids", bids, "timestamp", iso(now()));
            default: return null;
        }
    }

    Object okexTick(Pair p) {
        return m("instrument_id", p.sym, "last", price(p, now()), "open_24h", price(p, now() - 86400), "base_volume_24h", dayVol(p), "timestamp", iso(now()));
    }

    Object poloniex(Req r) {
        String cmd = r.q("command", "");
        if (cmd.equals("returnTicker")) {
            Map<String, Object> out = m();
            for (Pair p : exchanges.get("poloniex").values())
                out.put(p.sym, m("last", "" + price(p, now()), "percentChange", "" + round(change(p) / 100), "baseVolume", "" + dayVol(p)));
            return out;
        }
        Pair p = pair("poloniex", r.q("currencyPair", ""));
        long start = Long.parseLong(r.q("start", "0")), end = Long.parseLong(r.q("end", "9999999999"));
        switch (cmd) {
            case "returnChartData":
                List<Object> rows = l();
                for (double[] c : candlesSince(p, r.qi("period", 300), start, 1000))
                    rows.add(0, m("date", (long) c[0], "high", c[2], "low", c[3], "open", c[1], "close", c[4], "volume", c[5]));
                return rows;
            case "returnTradeHistory":
                List<Object> trd = l();
                for (double[] t : trades(p, start, end, 500))
                    trd.add(m("date", time("yyyy-MM-dd HH:mm:ss", "UTC", (long) t[0]), "type", "buy", "rate", "" + t[1], "amount", "" + t[2], "total", "" + round(t[1] * t[2])));
                return trd;
            case "returnOrderBook":
                int n = r.qi("depth", 50);
                return m("asks", pairs(book(p, n, false)), "bids", pairs(book(p, n, true)), "isFrozen", "0", "seq", now());
            default: return null;
        }
    }

    Object upbit(Req r) {
        if (r.path.equals("/v1/market/all")) {
            return rows("upbit", p -> m("market", p.sym, "english_name", assets.get(p.base).name));
        }
        if (r.seg[1].equals("ticker") || r.seg[1].equals("orderbook")) {
            List<Object> out = l();
            for (String s : r.q("markets", "").split(",")) {
                Pair p = pair("upbit", s);
                if (r.seg[1].equals("ticker")) {
                    out.add(m("market", s, "trade_price", price(p, now()), "opening_price", price(p, now() - 86400), "signed_change_rate", round(change(p) / 100), "acc_trade_volume_24h", dayVol(p)));
                } else {
                    List<Object> units = l();
                    List<double[]> b = book(p, 15, true), a = book(p, 15, false);
                    for (int i = 0; i < 15; i++) units.add(m("ask_price", a.get(i)[0], "bid_price", b.get(i)[0], "ask_size", a.get(i)[1], "bid_size", b.get(i)[1]));
                    out.add(m("market", s, "timestamp", now() * 1000, "orderbook_units", units));
                }
            }
            return out;
        }
        if (r.seg[1].equals("candles")) {
            Pair p = pair("upbit", r.q("market", ""));
            int period = r.seg[2].equals("days") ? 86400 : Integer.parseInt(r.seg[3]) * 60;
            List<Object> rows = l();
            for (double[] c : candles(p, period, r.qi("count", 1)))
                rows.add(m("market", p.sym, "candle_date_time_utc", time("yyyy-MM-dd'T'HH:mm:ss", "UTC", (long) c[0]), "opening_price", c[1],
                        "high_price", c[2], "low_price", c[3], "trade_price", c[4], "candle_acc_trade_volume", c[5], "timestamp", (long) c[0] * 1000));
            return rows;
        }
        return null;
    }

    Object bitflyer(Req r) {
        Pair p = pair("bitflyer", r.q("product_code", ""));
        switch (r.seg[1]) {
            case "getticker":
                double c = price(p, now());
                return m("product_code", p.sym, "timestamp", iso(now()), "best_bid", round(c * 0.9995), "best_ask", round(c * 1.0005), "ltp", c, "volume", dayVol(p));
            case "board":
                return m("mid_price", price(p, now()), "bids", objs(book(p, 50, true), "price", "size"), "asks", objs(book(p, 50, false), "price", "size"));
            case "getexecutions":
                List<Object> out = l();
                for (double[] t : trades(p, 0, now(), r.qi("count", 100)))
                    out.add(m("id", (long) t[0], "side", "BUY", "price", t[1], "size", t[2], "exec_date", time("yyyy-MM-dd'T'HH:mm:ss.SSS", "UTC", (long) t[0])));
                return out;
            default: return null;
        }
    }

    Object bitstamp(Req r) {
        Pair p = pair("bitstamp", r.seg[3]);
        switch (r.seg[2]) {
            case "ticker":
                return m("last", "" + price(p, now()), "open", "" + price(p, now() - 86400), "volume", "" + dayVol(p), "timestamp", "" + now());
            case "order_book":
                List<Object> bids = l(), asks = l();
                for (double[] v : book(p, 100, true)) bids.add(l("" + v[0], "" + v[1]));
                for (double[] v : book(p, 100, false)) asks.add(l("" + v[0], "" + v[1]));
                return m("timestamp", "" + now(), "bids", bids, "asks", asks);
            case "transactions":
                int span = r.q("time", "hour").equals("minute") ? 60 : r.q("time", "hour").equals("day") ? 86400 : 3600;
                List<Object> out = l();
                // Every trade here is reported as a buy, as in this class's other trade lists,
                // while real feeds mix buys and sells.
                for (double[] t : trades(p, now() - span, now(), 10000))
                    out.add(m("date", "" + (long) t[0], "tid", "" + (long) t[0], "price", "" + t[1], "amount", "" + t[2], "type", "0"));
                return out;
            default: return null;
        }
    }

    // ---------------------------------------------------------------- market data, FX, AWS

    /** A cryptowat.ch market "exchange/pair" ("kraken", "btcusd"): the model's pair of that exchange. */
    Pair market(String ex, String sym) {
        for (Pair p : exchanges.get(ex).values())
            if ((p.base + p.quote).equalsIgnoreCase(sym)) return p;
        throw new IllegalArgumentException("unknown market " + ex + "/" + sym);
    }

    Object cryptowatch(Req r) {
        if (r.seg[0].equals("assets")) {
            if (r.seg.length == 1) {
                List<Object> out = l();
                for (Asset a : assets.values()) out.add(m("symbol", a.sym.toLowerCase(), "name", a.name, "fiat", a.fiat));
                return m("result", out);
            }
            Asset a = assets.get(r.seg[1].toUpperCase());
            List<Object> base = l();
            for (Map<String, Pair> ps : exchanges.values())
                for (Pair p : ps.values())
                    if (p.base.equals(a.sym)) base.add(m("exchange", p.ex, "pair", (p.base + p.quote).toLowerCase(), "active", true));
            return m("result", m("symbol", a.sym.toLowerCase(), "name", a.name, "fiat", a.fiat, "markets", m("base", base)));
        }
        Pair p = market(r.seg[1], r.seg[2]);
        switch (r.seg[3]) {
            case "price": return m("result", m("price", price(p, now())));
            case "orderbook":
                int n = r.qi("depth", 50);
                return m("result", m("asks", pairs(book(p, n, false)), "bids", pairs(book(p, n, true))));
            case "ohlc":
                Map<String, Object> res = m();
                for (String ps : r.q("periods", "3600").split(",")) {
                    int period = Integer.parseInt(ps);
                    List<Object> rows = l();
                    for (double[] c : candlesSince(p, period, Long.parseLong(r.q("after", "0")), 1000))
                        rows.add(0, l((long) c[0] + period, c[1], c[2], c[3], c[4], c[5], round(c[5] * c[4])));
                    res.put(ps, rows);
                }
                return m("result", res);
            default: return null;
        }
    }

    /** The coins (not fiat) by market cap, largest first. */
    List<Asset> coinsByCap() {
        List<Asset> out = new ArrayList<>();
        for (Asset a : assets.values()) if (!a.fiat) out.add(a);
        out.sort((a, b) -> Double.compare(usd(b.sym, now()) * b.supply, usd(a.sym, now()) * a.supply));
        return out;
    }

    Object coingecko(Req r) {
        Asset vs = assets.get(r.q("vs_currency", "usd").toUpperCase());
        if (vs == null) return null;
        List<Object> out = l();
        List<Asset> coins = coinsByCap();
        for (int i = 0; i < coins.size() && i < r.qi("per_page", 100); i++) {
            Asset a = coins.get(i);
            long t = now();
            List<Object> spark = l();
            for (long h = 167; h >= 0; h--) spark.add(round(usd(a.sym, t - h * 3600) / usd(vs.sym, t - h * 3600)));
            double cur = usd(a.sym, t) / usd(vs.sym, t), open = usd(a.sym, t - 86400) / usd(vs.sym, t - 86400);
            out.add(m("id", a.name.toLowerCase().replace(' ', '-'), "symbol", a.sym.toLowerCase(), "name", a.name, "current_price", round(cur),
                    "market_cap", round(cur * a.supply), "market_cap_rank", i + 1, "price_change_percentage_24h", round((cur - open) * 100 / open),
                    "sparkline_in_7d", m("price", spark)));
        }
        return out;
    }

    Object coinmarketcap(Req r) {
        long t = now();
        if (r.seg[1].equals("global")) {
            double total = 0;
            for (Asset a : assets.values()) if (!a.fiat) total += usd(a.sym, t) * a.supply;
            return m("total_market_cap_usd", Math.round(total), "active_currencies", assets.size(), "last_updated", t);
        }
        List<Object> rows = l();
        List<Asset> coins = coinsByCap();
        for (int i = 0; i < coins.size() && i < r.qi("limit", 100); i++) {
            Asset a = coins.get(i);
            double cur = usd(a.sym, t), open = usd(a.sym, t - 86400);
            rows.add(m("id", a.name.toLowerCase().replace(' ', '-'), "name", a.name, "symbol", a.sym, "rank", "" + (i + 1), "price_usd", "" + round(cur),
                    "market_cap_usd", "" + Math.round(cur * a.supply), "percent_change_24h", "" + round((cur - open) * 100 / open)));
        }
        return rows;
    }

    /** The FX rates of the model's currencies, per unit of base, as the three services give them. */
    Object fx(Req r) {
        // No app_id or access_key is read, so any request gets rates, unlike the real rate
        // services, which refuse calls without a valid key.
        String base = r.host.equals("data.fixer.io") ? "EUR" : "USD";
        Map<String, Object> rates = m(), quotes = m();
        for (Asset a : assets.values()) {
            if (!a.fiat) continue;
            double v = round(assets.get(base).usd / a.usd);
            rates.put(a.sym, v);
            quotes.put(base + a.sym, v);
        }
        if (r.host.equals("apilayer.net")) return m("success", true, "timestamp", now(), "source", base, "quotes", quotes);
        return m("success", true, "timestamp", now(), "base", base, "rates", rates);
    }

    /** Sign-in is not rebuilt: any pool gets an identity and throwaway credentials. */
    Object cognito(Req r) {
        // Ignores the pool and any login: every GetId and GetCredentialsForIdentity call gets this
        // same identity and fixed credentials, where Cognito checks the pool and issues fresh
        // temporary keys.
        String id = "ap-northeast-2:00000000-0000-0000-0000-000000000001";
        if (r.target.endsWith("GetId")) return m("IdentityId", id);
        if (r.target.endsWith("GetCredentialsForIdentity"))
            return m("IdentityId", id, "Credentials", m("AccessKeyId", "ASIASTANDIN", "SecretKey", "stand-in-secret",
                    "SessionToken", "stand-in-session", "Expiration", now() + 3600));
        return null;
    }

    /** Block order of the stored candle lists: 50 values a period, newest first. */
    static final int[] AWS_PERIODS = {60, 300, 900, 1800, 3600, 86400, 14400};

    /** GetItem on table TST (hash m = the exchange's nick, range c = the pair): t, p, v as Base64 of zlib CSV. */
    Object dynamodb(Req r) {
        String nick = key(r.body, "m"), sym = key(r.body, "c");
        // The request signature is never checked, unlike DynamoDB, which rejects unsigned or badly
        // signed calls; only the table name and the m and c keys are read, and anything else gets
        // an empty item.
        if (!r.target.endsWith("GetItem") || !r.body.contains("\"TST\"") || nick == null || sym == null || !nicks.containsKey(nick)
                || !exchanges.get(nicks.get(nick)).containsKey(sym)) return m();
        Pair p = pair(nicks.get(nick), sym);
        StringBuilder t = new StringBuilder(), pr = new StringBuilder(), v = new StringBuilder();
        long now = now();
        for (int period : AWS_PERIODS) {
            for (int n = 1; n <= 50; n++) {
                long s = now - now % period - (long) n * period;
                t.append(s).append(',');
                pr.append(price(p, s + period - 1)).append(',');
                v.append(vol(p, s, period)).append(',');
            }
        }
        return m("Item", m("m", m("S", nick), "c", m("S", sym), "t", m("S", zip(t)), "p", m("S", zip(pr)), "v", m("S", zip(v))));
    }

    /** The string value of attribute name in a request's Key. */
    static String key(String body, String name) {
        Matcher k = Pattern.compile("\"" + name + "\"\\s*:\\s*\\{\\s*\"S\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        return k.find() ? k.group(1) : null;
    }

    static String zip(StringBuilder csv) {
        Deflater d = new Deflater();
        d.setInput(csv.substring(0, csv.length() - 1).getBytes(StandardCharsets.US_ASCII));
        d.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) out.write(buf, 0, d.deflate(buf));
        d.end();
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
