package cn.m4399.recharge.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import cn.m4399.common.ApiResult;
import cn.m4399.common.ResultCallback;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.control.recharge.RechargeManager;
import cn.m4399.operate.util.ActivityGuard;
import cn.m4399.recharge.control.payimpl.PayImpl;
import cn.m4399.recharge.core.order.OrderStore;
import cn.m4399.recharge.model.AccountManager;
import cn.m4399.recharge.model.OrderState;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.RechargeContext;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.ui.fragment.factory.FragmentFactory;
import cn.m4399.recharge.ui.fragment.other.MainFragment;
import cn.m4399.recharge.utils.common.Convert;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * 充值页面的宿主，所有充值 Fragment 都在 frag_content 中切换。
 */
public class RechargeActivity extends FragmentActivity implements BaseFragment.FragmentHost {

    private int contentId;
    /**
     * Sdk id of the channel now being paid; fragments read it in initData.
     */
    private int type;
    /**
     * True from replaceFragment until one of the pay callbacks clears it.
     */
    private boolean paying;
    private boolean autoSelected;
    /**
     * Set when finish starts its one inquiry, so a repeated finish closes at once instead of
     * inquiring again.
     */
    private boolean inquired;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTheme(ResourceUtils.getStyleId("m4399ActivityTheme"));

        // An expired page stops here, before the orientation, layout or first fragment is set.
        if (ActivityGuard.checkPageExpired(this)) {
            return;
        }

        setRequestedOrientation(OperateCenter.getInstance().getConfig()
                .getOrientation());

        // Every fragment transaction targets contentId, so it must be read before the first show.
        contentId = ResourceUtils.getViewId("frag_content");
        setContentView(ResourceUtils.getLayoutId("m4399_rec_page_pay_activity"));
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(contentId, new MainFragment());
        // Allowing state loss keeps the commit from throwing once the activity state is saved.
        ft.commitAllowingStateLoss();
    }

    /**
     * An order left in process is asked for once more before the pages close, as the payer may
     * have paid it meanwhile.
     */
    @Override
    public void finish() {
        PayResult result = RechargeContext.getInstance().getPayResult();
        // The page closes at once when there is no result, the result is not processing, the order
        // number is empty, or an inquiry has already run.
        if (result == null || !result.isProcessing() || Convert.isEmpty(result.getOrderNo()) || inquired) {
            super.finish();
            return;
        }
        inquired = true;
        final PayResult placed = result;
        PayImpl.inquire(placed.getOrderNo(), new ResultCallback() {
            @Override
            public void onResult(ApiResult state) {
                if (state.isSuccess()) {
                    // The result is replaced before the page closes, because onDestroy reports
                    // whatever RechargeContext holds then.
                    RechargeContext.getInstance().setPayResult(new PayResult(placed.getChannelId(), 9000,
                            state.getMessage(), placed.getOrderNo(), placed.getTip()));
                    OrderStore.getInstance().updateState(placed.getOrderNo(), OrderState.SUCCESS);
                }
                // The page closes whether or not the inquiry succeeded; on failure the processing
                // result is kept.
                RechargeActivity.super.finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A destroy that is not a finish, such as a configuration change, keeps the result and the
        // locked order.
        if (!isFinishing()) {
            return;
        }
        // Leaving the pages without a pay result counts as cancelled; otherwise the game hears the
        // result, and a coupon locked for an unpaid order is given back.
        RechargeContext context = RechargeContext.getInstance();
        PayResult result = context.getPayResult();
        AccountManager lockedOrder = context.getLockedOrder();
        // Both are cleared before reporting, so the next recharge does not see this one's result
        // or order.
        context.setPayResult(null);
        context.setLockedOrder(null);
        if (result == null) {
            // With no result, code 6001 is reported as not successful.
            RechargeManager.finishRecharge(false, 6001, PayResult.describe(6001));
            return;
        }
        // The coupon is given back only when the payment did not succeed and an order holds it.
        if (!result.isSuccess() && lockedOrder != null) {
            lockedOrder.getCouponStore().unlockCoupon(lockedOrder, result.getCode());
        }
        RechargeManager.finishRecharge(result.isSuccess(), result.getCode(), result.getResultText());
    }

    /**
     * The type is set before the commit, so the new fragment reads it in initData.
     */
    private void show(BaseFragment fragment, int type, boolean keepCurrent) {
        this.type = type;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(contentId, fragment);
        // Only with keepCurrent does the replaced page go on the back stack, so back returns to
        // it.
        if (keepCurrent) {
            ft.addToBackStack(fragment.getClass().getName());
        }
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onSwitch(BaseFragment oldFrg, int type) {
        // When the factory gives no fragment, the current page stays.
        TypeFragment fragment = FragmentFactory.createFragment(type, this);
        if (fragment != null) {
            show(fragment, type, false);
        }
    }

    @Override
    public void onPayResult(BaseFragment oldFrg, int type) {
        // The old fragment is shown again without a back-stack entry.
        paying = false;
        show(oldFrg, type, false);
    }

    @Override
    public void onPayFailure(int type) {
        paying = false;
        Logger.log("Pay failed, channel: %d", type);
    }

    @Override
    public void onPaySuccess(int type) {
        paying = false;
        Logger.log("Pay success, channel: %d", type);
    }

    @Override
    public boolean isPaying() {
        return paying;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public void onChannelChanged(int type) {
        // Only the stored type changes; the shown page stays.
        this.type = type;
    }

    @Override
    public void showFragment(BaseFragment fragment, int type) {
        show(fragment, type, true);
    }

    @Override
    public void switchFragment(BaseFragment fragment, int type) {
        show(fragment, type, false);
    }

    @Override
    public void replaceFragment(BaseFragment fragment, int type) {
        // Paying stays true until onPayResult, onPayFailure or onPaySuccess.
        paying = true;
        show(fragment, type, false);
    }

    @Override
    public void dispatchChannel(int type) {
        // The channel's own page goes over the main page, so back returns to it.
        TypeFragment fragment = FragmentFactory.createFragment(type, this);
        if (fragment != null) {
            show(fragment, type, true);
        }
    }

    /**
     * Only the first main page picks the coupon and channel itself; later ones keep the user's choice.
     */
    @Override
    public boolean shouldAutoSelect() {
        boolean auto = !autoSelected;
        autoSelected = true;
        return auto;
    }
}
