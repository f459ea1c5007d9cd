/*
 * Holds one market snapshot for a trading pair on one exchange: exchange ID, pair string, price,
 * volume, change, a base figure, optional ChartData and two names. The constructors differ only in
 * which fields come from arguments; the rest start at zero, empty, null, or -1 for _dbid. It is
 * Serializable, so lists of it can be stored, as TickersCache2 does.
 */
package com.valvinor.exchanges;

import com.valvinor.global.G;

import java.io.Serializable;

public class Ticker implements Serializable {
    public int _dbid;
    public int ex;
    public String pair;
    public double price;
    public double volume;
    public double change;
    public double base;
    public ChartData cd;
    public String coinName;
    public String dispName;

    public Ticker() {
        // base is left at Java's default 0.
        ex = G.EXID_INVALID;
        pair = "";
        price = 0;
        volume = 0;
        change = 0;
        _dbid = -1;
        cd = null;
        coinName = "";
        dispName = "";
    }

    /**
     * price is not set here and stays 0, and coinName keeps the caller's value, while the other
     * argument constructors set it to the derived display name.
     */
    public Ticker(int _ex, String _pair, String _coinName) {
        ex = _ex;
        pair = _pair;
        coinName = _coinName;
        dispName = EXUtil.getDispName(_ex, _pair);
        base = 0;
        change = 0;
        volume = 0;
        _dbid = -1;
        cd = null;
    }


    public Ticker(int _ex, String _pair, double _price, double _vol, double _change, int _id) {
        ex = _ex;
        pair = _pair;
        price = _price;
        volume = _vol;
        change = _change;
        base = 0;
        _dbid = _id;
        cd = null;
        dispName = coinName = EXUtil.getDispName(_ex, _pair);
    }

    public Ticker(int _ex, String _pair, double _price, double _vol, double _change, double _base, int _id) {
        ex = _ex;
        pair = _pair;
        price = _price;
        volume = _vol;
        change = _change;
        base = _base;
        _dbid = _id;
        cd = null;
        dispName = coinName = EXUtil.getDispName(_ex, _pair);
    }
}
