/*
 * Serializable holder pairing a list of Ticker objects with a long time, starting at 0 and empty.
 */
package com.valvinor.exchanges;

import java.io.Serializable;
import java.util.ArrayList;

public class TickersCache2 implements Serializable {
    long time;
    ArrayList<Ticker> tickers;

    public TickersCache2() {
        time = 0;
        tickers = new ArrayList<>();
    }
}
