package cn.m4399.common;

public interface ApiCallback {
    void onResult(ApiResult result);
}
