package cn.m4399.recharge.model.callback;

import cn.m4399.recharge.ui.fragment.abs.BaseFragment;

/**
 * 支付过程回调。Callers override only the pair they use: showPage/hidePage for a payment that
 * brings its own pages, onSuccess/onFailure for the result.
 */
public abstract class PayCallback {
    /**
     * Every method is an empty default, so a call the subclass does not override does nothing.
     */
    public void showPage(BaseFragment page, int type) {
    }

    public void hidePage(BaseFragment page, int type) {
    }

    public void onSuccess(BaseFragment page, int type) {
    }

    public void onFailure(BaseFragment page, int type) {
    }
}
