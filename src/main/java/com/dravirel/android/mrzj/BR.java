/*
 * Holds the single data-binding identifier constant, `_all`, set to zero.
 */
package com.dravirel.android.mrzj;

public class BR {
  public static final int _all = 0;
}
