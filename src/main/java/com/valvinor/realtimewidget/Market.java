/*
 * Mutable holder of two strings, two doubles and a long.
 */
package com.valvinor.realtimewidget;

public class Market {

    public String sym;
    public String name;
    public double price;
    public double change;
    public long cap;
}
