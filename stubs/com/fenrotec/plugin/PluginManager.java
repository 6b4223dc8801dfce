// Stand-in for the StarCore ("QuickGame") channel SDK, which can't be had here: its plugin hub.
// No plugin (media-attribution reporter) is shipped with this app, so a call is only logged.
package com.fenrotec.plugin;

import android.util.Log;

import java.util.Arrays;

public class PluginManager {
    public static final String TAG = "quickgame_plugin";
    private static PluginManager instance;

    private PluginManager() {
    }

    public static synchronized PluginManager getInstance() {
        if (instance == null) {
            instance = new PluginManager();
        }
        return instance;
    }

    public void callPlugin(PluginNode node, Object... args) {
        Log.d(TAG, "callPlugin " + node + " " + Arrays.toString(args));
    }
}
