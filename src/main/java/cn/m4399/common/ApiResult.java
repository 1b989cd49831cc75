package cn.m4399.common;

import org.json.JSONObject;

/**
 * The outcome of a call: a code, whether it succeeded, a message and, where the call returns one, its data.
 */
public class ApiResult {

    private final int code;
    private final boolean success;
    private final String message;
    private final JSONObject data;

    public ApiResult(int code, boolean success, String message) {
        this(code, success, message, null);
    }

    public ApiResult(int code, boolean success, String message, JSONObject data) {
        this.code = code;
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public JSONObject getData() {
        return data;
    }

    @Override
    public String toString() {
        return "ApiResult{code=" + code + ", success=" + success + ", message=" + message + "}";
    }
}
