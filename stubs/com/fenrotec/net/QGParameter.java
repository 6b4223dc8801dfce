// Stand-in for the StarCore ("QuickGame") channel SDK, which can't be had here: builds the form
// body of a request to the channel backend ("k1=v1&k2=v2", URL-encoded, in the order added).
package com.fenrotec.net;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class QGParameter {
    private final Context context;
    private final Map<String, String> params = new LinkedHashMap<>();

    public QGParameter(Context context) {
        this.context = context;
    }

    /** A null value is sent as an empty one. */
    public QGParameter addParameter(String key, String value) {
        params.put(key, value == null ? "" : value);
        return this;
    }

    public QGParameter addParameter(String key, int value) {
        params.put(key, String.valueOf(value));
        return this;
    }

    public String create() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
