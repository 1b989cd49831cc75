package cn.m4399.common;

public interface QueryCallback extends ApiCallback {
}
