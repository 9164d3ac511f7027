/*
 * Generic envelope for every backend response: a status code, a message and a typed payload, with
 * isSuccess comparing the code to 200.
 */
package com.ixsarix.xyzj.api;

/**
 * 后端统一响应：code 为 200 表示成功
 */
public class ApiResponse<T> {
    private int code;
    private String msg;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    public boolean isSuccess() {
        return code == 200;
    }
}
