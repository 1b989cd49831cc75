/*
 * Amount-choice page for SMS-style and related channels. It shows up to six recommended amounts
 * from the channel in a grid, an optional coupon notice and a "next step" button. Picking an
 * amount writes it into the shown sum and subject, and the adapter's selectedIndex is read again
 * at pay time to set the order's money. startPay then routes by sdkId: the SMS ids get a confirm
 * dialog whose send button runs the base pay, the Wo id opens its confirm fragment, and all others
 * go straight to the parent's pay flow.
 */
package cn.m4399.recharge.ui.fragment.concrete;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.ui.widget.CommonAlertDialog;
import cn.m4399.operate.util.ActivityGuard;
import cn.m4399.recharge.control.payimpl.factory.PayImplFactory;
import cn.m4399.recharge.model.PayCurrency;
import cn.m4399.recharge.core.ConfigHolder;
import cn.m4399.recharge.core.PayTypes;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.ui.fragment.concrete.confirm.WoCfmFragment;
import cn.m4399.recharge.utils.common.Convert;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class SmsMissFragment extends TypeFragment {

    /**
     * Filled by loadAmounts before each new grid adapter is built; the adapter and startPay both
     * index it by position.
     */
    protected String[] amounts;

    protected View couponView;
    protected ImageView couponIcon; // 是否附赠点券
    private TextView couponUrlView;

    protected GridView amountGrid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (ActivityGuard.checkPageExpired(getActivity())) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        rootView = inflater.inflate(getLayoutId("m4399_rec_page_sup_sms_miss"), container, false);
        setupViews();
        initPayButton();

        return rootView;
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        initCouponViews();
        initAmountGrid();
    }

    // 补赠点券初始化
    private void initCouponViews() {

        couponView = findView("coupon_view");
        couponIcon = (ImageView) findView("main_coupon_icon");
        couponUrlView = (TextView) findView("tv_coupon_url");

        // The icon is always hidden here; the coupon row itself is hidden only when the order has
        // no coupon.
        couponIcon.setVisibility(View.GONE); // 默认不显示
        if (order.getCoupon() == null) {
            // 为null 即未选中补赠点券活动
            couponView.setVisibility(View.GONE);
        } else {
            PayCurrency currency = ConfigHolder.getInstance().getCurrency();
            String chosenText = String.format(getStringRes("m4399_rec_coupon_money_chosed"),
                    order.getCoupon().getAmount());
            // The coupon amount is scaled by the currency's rate: a coupon of 5 with a currency
            // amount of 10 shows "50" followed by the currency name, after the chosen-coupon text.
            int couponAmount = order.getCoupon().getAmount() * currency.getAmount();
            String couponTip = String.format(getStringRes("m4399_rec_coupon_trans_info"),
                    (couponAmount + currency.getName()));
            couponUrlView.setText(chosenText + couponTip);
        }
    }

    private void initPayButton() {
        // 显示的是“下一步”
        Button nextStep = (Button) findView("goto_pay");
        if (null != nextStep) {
            // The label is changed only if the layout has this button.
            nextStep.setText(getStringId("m4399_rec_next_step"));
        }
    }

    protected void initAmountGrid() {
        // Amounts are loaded first because the new adapter reads them in its constructor to find
        // the selection.
        loadAmounts();

        // On a reload, such as after a card switch, the old grid's children are cleared, then the
        // same view gets a fresh adapter built on the new amounts.
        if (null != amountGrid) {
            amountGrid.removeAllViewsInLayout();
        }
        amountGrid = (GridView) findView("rmd_gridview");
        amountGrid.setAdapter(new RecommendAdapter());
    }

    protected void loadAmounts() {
        // get the fit amounts from the channel.
        String[] channelAmounts = channel.info.amounts.split(",");
        String viewContent = "";
        for (String amount : channelAmounts) {
            int number = Integer.parseInt(amount);
            // Only amounts at or above the order's minimum are kept. For example, "5,10,20" with a
            // minimum of 10 becomes ",10,20" and then {"10","20"}.
            if (number >= order.getMinAmount()) {
                viewContent += "," + number;
            }
            // viewContent keeps a leading comma, so its split has one empty slot plus the kept
            // amounts. The length passes 6 only after the sixth amount is added, which caps the
            // list at six.
            if (viewContent.split(",").length > 6) {
                // max size: 6
                break;
            }
        }
        // Removes the leading comma; if nothing passed the minimum, no amount is offered.
        amounts = viewContent.isEmpty() ? new String[0]
                : viewContent.replaceFirst(",", "").split(",");
    }

    protected class RecommendAdapter extends BaseAdapter {

        private int selectedIndex;

        public RecommendAdapter() {
            // detect the select quantity
            selectedIndex = Convert.indexOf(order.getMoney(), amounts);
        }

        @Override
        public int getCount() {
            return amounts.length;
        }

        @Override
        public Object getItem(int position) {
            return amounts[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            if (null == convertView) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        getLayoutId("m4399_rec_item_rmd"), null);
            }

            final Button button = (Button) convertView.findViewById(getViewId("rmd_item"));
            // Each item shows its amount followed by the parent's unit text.
            button.setText(amounts[position] + unit);

            // show the selected amount with style
            if (position == selectedIndex) {
                button.setSelected(true);
                setSumText(amounts[position]);
                setSubject(amounts[position]);
            }

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicking the amount that is already selected does nothing. Otherwise the old
                    // button is found through the parent's child at the old index and unstyled
                    // before the new one takes the selection.
                    if (selectedIndex != position) {
                        // clear previous selected item's style, if an item was selected
                        Button previousButton = selectedIndex < 0 ? null
                                : (Button) parent.getChildAt(selectedIndex).findViewById(
                                getViewId("rmd_item"));
                        if (previousButton != null) {
                            previousButton.setSelected(false);
                        }
                        // add the selected amount with style
                        button.setSelected(true);
                        setSumText(amounts[position]);
                        setSubject(amounts[position]);
                        selectedIndex = position;
                    }
                }
            });

            return convertView;
        }
    }

    @Override
    protected void startPay() {
        // The amount chosen on this page is the order's money; with none chosen the game's stays
        int selected = ((RecommendAdapter) amountGrid.getAdapter()).selectedIndex;
        if (selected >= 0) {
            order.setMoney(amounts[selected]);
        }
        order.setSubject(productNameView.getText().toString());
        // These params are only used by the Wo branch, which passes them to its confirm fragment.
        Bundle params = new Bundle();
        params.putString("money", sumView.getText().toString());
        params.putString("subject", productNameView.getText().toString());
        // 短信支付
        if (sdkId == 79 || sdkId == PayTypes.SMS_CONFIRM_ID) {
            // For the SMS ids, pay starts only if the user presses send in the dialog; cancel just
            // closes it.
            showConfirmDialog();
        } else if (sdkId == PayImplFactory.WO_SDK_ID) { // 沃付通确认界面
            // The Wo channel shows its own confirm page, given the sum and product name, through
            // the host under the current sdkId.
            BaseFragment baseFragment = new WoCfmFragment();
            baseFragment.setArguments(params);
            host.showFragment(baseFragment, sdkId);
        } else {
            super.startPay();
        }
    }

    /**
     * Lets the dialog's send button reach the parent's startPay. Calling startPay instead would
     * re-enter this routing and show the dialog again.
     */
    private void submitBase() {
        super.startPay();
    }

    // 显示提交信息的确认框
    private void showConfirmDialog() {
        // The dialog is cancelable. Send dismisses it before submitting, and tapping the phone
        // view dials the hotline from the string resources.
        new CommonAlertDialog.AlertBuilder(getActivity())
                .setCancelable(true)
                .setCancelButton(ResourceUtils.getString("m4399_rec_cancel"),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setSureButton(ResourceUtils.getString("m4399_rec_sms_send"),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                submitBase();
                            }
                        }).setThemeRes(getStyleId("hpay_custom_confim_dialog"))
                .setLayoutRes(getLayoutId("m4399_ope_worn_alert_dialog"))
                .setViewListener(getViewId("phone_tv"), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(Intent.ACTION_DIAL,
                                Uri.parse("tel:" + ResourceUtils.getString("m4399_rec_hotline_4399")));
                        // FLAG_ACTIVITY_NEW_TASK starts the dialer as its own task.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                }).create().show();
    }

}
