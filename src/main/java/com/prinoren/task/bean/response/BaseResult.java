/*
 * Both the server's reply and the locally made no-reply result use this type, so callers branch on
 * isSuccess either way.
 */
package com.prinoren.task.bean.response;

import com.prinoren.core.common.constant.CommonStatusCode;

/**
 * The "res" part of every server answer: a code and its message. Success is code ==
 * CommonStatusCode.SUCCESS.code.
 */
public class BaseResult {
    private int code;
    private String msg;

    /**
     * Leaves code 0 and msg null; such an instance counts as success only if
     * CommonStatusCode.SUCCESS has code 0.
     */
    public BaseResult() {
    }

    public BaseResult(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isSuccess() {
        return code == CommonStatusCode.SUCCESS.getCode();
    }

    @Override
    public String toString() {
        return "BaseResult{code=" + code + ", msg=" + msg + "}";
    }
}
