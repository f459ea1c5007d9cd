package com.valvinor.util;

/** Stand-in for a billing purchase record; the billing stand-in never hands one out. */
public class Purchase {
}
