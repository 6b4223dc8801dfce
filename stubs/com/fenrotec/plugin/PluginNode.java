// Stand-in for the StarCore ("QuickGame") channel SDK, which can't be had here: the points in its
// flows where plugins (e.g. media-attribution reporters) are called.
package com.fenrotec.plugin;

public enum PluginNode {
    /** Before an order is handed to the channel's payment (spelled as the SDK spells it). */
    BEFOER_CHANNEL_PAY
}
