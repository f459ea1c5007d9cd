package com.valvinor.exchanges;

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
        // -1 equals G.EXID_INVALID; base is left at Java's default 0.
        ex = -1;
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
     * price is never assigned here, so it stays 0.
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
        // coinName gets the same value as dispName, not a separate name.
        dispName = coinName = EXUtil.getDispName(_ex, _pair);
    }

    /**
     * _coin is stored as price and _cur as change.
     */
    public Ticker(int _ex, String _pair, double _coin, double _vol, double _cur, double _base, int _id) {
        ex = _ex;
        pair = _pair;
        price = _coin;
        volume = _vol;
        change = _cur;
        base = _base;
        _dbid = _id;
        cd = null;
        dispName = coinName = EXUtil.getDispName(_ex, _pair);
    }
}
