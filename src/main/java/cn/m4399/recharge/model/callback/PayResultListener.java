package cn.m4399.recharge.model.callback;

import cn.m4399.recharge.model.PayResult;

/**
 * isSuccess and isProcessing on the result tell its outcome; a result that is neither means the
 * pay failed.
 */
public interface PayResultListener {
    void onPayResult(PayResult result);
}
