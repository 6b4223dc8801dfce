/*
 * Holds the game id that login sends inside paramstr.
 */
package com.dravirel.mrzj;

public class SyConfig {

    public static String gameId = "20010";

}
