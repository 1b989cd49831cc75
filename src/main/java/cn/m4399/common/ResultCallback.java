package cn.m4399.common;

public interface ResultCallback {
    void onResult(ApiResult result);
}
