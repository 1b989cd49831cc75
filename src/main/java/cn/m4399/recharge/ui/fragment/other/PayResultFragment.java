/*
 * Shows the outcome of a payment. When ActivityGuard reports the page expired, it falls back to
 * the base fragment's view and skips all setup. Otherwise it inflates the result page, sets a nav
 * bar whose back button closes the activity, and wires help and hotline buttons. It then fills
 * three sections from the PayResult that initData reads from the arguments: an icon, colour and
 * short label for success, processing or anything else; a tip block; and an order and product
 * block. The last two are shown only when their text is non-empty.
 */
package cn.m4399.recharge.ui.fragment.other;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.util.ActivityGuard;
import cn.m4399.recharge.core.PayChannels;
import cn.m4399.recharge.model.PayChannel;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.RechargeContext;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.widget.RechargeNavBarView;
import cn.m4399.recharge.utils.common.Convert;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * 支付结果Fragment
 *
 */
public class PayResultFragment extends BaseFragment {

    /**
     * Set in showPayResult, where the icon is chosen by result state.
     */
    private ImageView resultImage;
    // Data
    protected int sdkId;
    /**
     * Looked up in initData from the channel table by sdkId.
     */
    protected PayChannel channel;
    protected PayResult payResult;
    protected RechargeNavBarView navBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;
        // On an expired page none of the setup below runs, so none of the views are looked up.
        if (ActivityGuard.checkPageExpired(getActivity())) {
            v = super.onCreateView(inflater, container, savedInstanceState);
        } else {
            // rootView is assigned before the setup calls because they look up their views by id
            // on this inflated page.
            rootView = inflater.inflate(getLayoutId("m4399_rec_page_pay_result"), container, false);
            setupNavBar();
            setupViews();
            setupClickListeners();
            v = rootView;
        }
        return v;
    }

    private void setupClickListeners() {
        // Swaps the shared frag_content container to the help page and records it on the back
        // stack, so back returns to this result page. commitAllowingStateLoss lets the commit go
        // ahead even after state is saved, though the change may be lost on restore.
        findView("go_help").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelpFragment fragment = new HelpFragment();
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(ResourceUtils.getId("frag_content"), fragment);
                ft.addToBackStack(fragment.getClass().getName());
                ft.commitAllowingStateLoss();
            }
        });

        findView("client_phone").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only opens the dialer with the hotline number filled in and does not
                // place the call. NEW_TASK lets the dialer open in its own task.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getStringRes("m4399_rec_hotline_4399")));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    private void setupNavBar() {
        navBar = (RechargeNavBarView) findView("nav");
        // The left button reads as a return to the game, and back finishes the whole activity
        // rather than popping this fragment. The right button is hidden and does nothing.
        navBar.setLeftText(getStringRes("m4399_ope_usercenter_back_to_game"));
        navBar.showRightButton(false);
        navBar.setOnClickListener(new RechargeNavBarView.NavBarListener() {
            @Override
            public void onBackClick() {
                finishActivity();
            }

            @Override
            public void onRightClick() {
            }
        });
    }

    /**
     * Adds nothing; this page's clicks are wired in setupClickListeners from onCreateView.
     */
    @Override
    protected void bindClicks() {
        super.bindClicks();
    }

    @Override
    protected void initData() {
        // The fragment type doubles as the channel id used as the PayChannels key.
        sdkId = getFragmentType();
        channel = PayChannels.get(sdkId);

        Bundle data = getArguments();
        // The arguments must hold a PayResult under "pay_result"; the show methods read payResult
        // without a null check.
        payResult = data.getParcelable("pay_result");
        // This assigns the inherited order field from the shared context, separate from channel,
        // which comes from the channel table.
        order = RechargeContext.getInstance().getOrder();
    }

    @Override
    protected void setupViews() {
        // Each section reads payResult on its own, so the order of the three calls does not
        // matter.
        showPayResult();
        showWarmTip();
        showProduct();
    }

    private void showPayResult() {
        TextView resultView = (TextView) findView("pay_result");
        TextView shortResultView = (TextView) findView("pay_result_short");
        // 设置支付结果文案
        resultView.setText(payResult.getResultText());
        resultImage = (ImageView) findView("pay_result_img");

        // 如果支付成功
        if (payResult.isSuccess()) {
            resultImage.setImageResource(getDrawableId("m4399_rec_order_success"));
            resultView.setTextColor(getResources().getColor(getColorId("m4399_rec_color_green_36c100")));
            shortResultView.setTextColor(getResources().getColor(getColorId("m4399_rec_color_green_36c100")));
            shortResultView.setText(ResourceUtils.getString("m4399_rec_result_success"));
        }
        //如果支付处理中
        else if (payResult.isProcessing()) {
            resultImage.setImageResource(getDrawableId("m4399_rec_order_submit"));
            resultView.setTextColor(getResources().getColor(getColorId("m4399_rec_color_orange_ff9515")));
            shortResultView.setTextColor(getResources().getColor(getColorId("m4399_rec_color_orange_ff9515")));
            shortResultView.setText(ResourceUtils.getString("m4399_rec_rec_pay_onprocess"));
        }
        // 其他情况
        else {
            resultImage.setImageResource(getDrawableId("m4399_rec_order_failure"));
            resultView.setTextColor(getResources().getColor(getColorId("m4399_rec_color_red_ff2c2c")));
            shortResultView.setTextColor(getResources().getColor(getColorId("m4399_rec_color_red_ff2c2c")));
            shortResultView.setText(ResourceUtils.getString("m4399_rec_pay_failed_tips"));
        }
    }

    private void showWarmTip() {
        TextView warmView = (TextView) findView("warm_tip");

        String warmStr = payResult.getTip();
        // The whole pay_result_warm block is hidden, not just the text, when the tip view is
        // absent or the tip is null or empty.
        if (warmView == null || Convert.isEmpty(warmStr)) {
            findView("pay_result_warm").setVisibility(View.GONE);
        } else {
            findView("pay_result_warm").setVisibility(View.VISIBLE);
            warmView.setText(warmStr);
        }
    }

    private void showProduct() {
        TextView orderView = (TextView) findView("pay_eorder");
        TextView titleView = (TextView) findView("product_name");

        String eorder = payResult.getOrderNo();

        // With no order number, both the product row and the order-number row are hidden.
        // Otherwise the product name comes from the shared RechargeContext, not from the
        // PayResult.
        if (Convert.isEmpty(eorder)) {
            findView("pay_result_product").setVisibility(View.GONE);
            findView("pay_result_order_num").setVisibility(View.GONE);
        } else {
            findView("pay_result_product").setVisibility(View.VISIBLE);
            findView("pay_result_order_num").setVisibility(View.VISIBLE);
            orderView.setText(eorder);
            titleView.setText(RechargeContext.getInstance().getProductName());
        }
    }
}
