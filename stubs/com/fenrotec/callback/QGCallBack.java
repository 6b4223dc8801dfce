// Stand-in for the StarCore ("QuickGame") channel SDK, which can't be had here: the callback its
// calls (init, login, logout, privacy prompt) report back through.
package com.fenrotec.callback;

public interface QGCallBack {
    void onSuccess();

    void onFailed(String msg);
}
