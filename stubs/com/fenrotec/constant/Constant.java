// Stand-in for the StarCore ("QuickGame") channel SDK, which can't be had here: its constants.
// HOST is a setting: the channel backend is the loopback server stand-in (stubs/server), which
// listens on http://127.0.0.1:18765 unless started on another port.
package com.fenrotec.constant;

public class Constant {
    /** Base address of the channel backend; the "/v1/..." paths are appended to it. */
    public static String HOST = "http://127.0.0.1:18765";

    /** The game's version code, read from its package when QGManager.init runs. */
    public static int VERSION_CODE;
}
