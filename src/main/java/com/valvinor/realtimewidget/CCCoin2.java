/*
 * Pairs a coin's symbol with its full name as a serializable record.
 */
package com.valvinor.realtimewidget;

import java.io.Serializable;

public class CCCoin2 implements Serializable {
    String symbol;
    String fullName;

    public CCCoin2(String symbol, String fullName) {
        this.symbol=symbol;
        this.fullName=fullName;
    }
}
