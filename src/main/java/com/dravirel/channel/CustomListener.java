package com.dravirel.channel;

/**
 * 自定义数据回调接口
 **/
public interface CustomListener {
    /**
     * 自定义通知接口
     */
    public void onCustomData(String key, String value);
}
