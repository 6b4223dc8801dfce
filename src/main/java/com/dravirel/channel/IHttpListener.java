/*
 * Callback for request outcomes: response receives the result, fail receives an error text.
 */
package com.dravirel.channel;

public interface IHttpListener {

    /**
     * 请求成功
     */
    void response(String result);

    /**
     * 请求失败
     */
    void fail(String error);
}
