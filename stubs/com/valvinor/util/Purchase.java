// Stand-in for in-app billing (always unpaid): not the service's own code.
package com.valvinor.util;

/** Stand-in for a billing purchase record; the billing stand-in never hands one out. */
public class Purchase {
}
