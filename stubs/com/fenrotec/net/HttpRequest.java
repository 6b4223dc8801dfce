// Stand-in for the StarCore ("QuickGame") channel SDK, which can't be had here: one request to the
// channel backend. DataManager.requestHttp sends it and calls onSuccess with the answer's "data"
// (as text) or onFailed with the answer's error code and message.
package com.fenrotec.net;

public abstract class HttpRequest<T> {
    private String url;
    private String method = "GET";
    private String parameter = "";

    public abstract void onSuccess(T data);

    public abstract void onFailed(int code, String msg);

    /** Adds a form body made by QGParameter.create(); several are joined with '&'. */
    public HttpRequest<T> addParameter(String parameter) {
        if (parameter != null && !parameter.isEmpty()) {
            this.parameter = this.parameter.isEmpty() ? parameter : this.parameter + "&" + parameter;
        }
        return this;
    }

    public HttpRequest<T> post() {
        method = "POST";
        return this;
    }

    public HttpRequest<T> setUrl(String url) {
        this.url = url;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public String getParameter() {
        return parameter;
    }
}
