/*
 * Stand-in for the aggregator host's request callback (not part of this project).
 */
package com.belvazo.msdk.api;

public interface MRequestCallBack {

    void onRequestSuccess(String content);

    void onRequestError(String errorMsg);
}
