/*
 * Drives the recharge main page, showing account, subject, amount, coupon and pay channel, and
 * starts payment through the chosen channel. setupViews finds the views, may auto-pick the best
 * coupon and the configured channel, and calls refreshViews, which redraws everything from
 * selectedChannel and selectedCoupon. The coupon and channel pickers run in CommonActivity;
 * onActivityResult reads the new choice back from the coupon store or ChannelStore and redraws. A
 * pay click with no channel opens the picker and sets payAfterChoose, so paying resumes once a
 * channel returns.
 */
package cn.m4399.recharge.ui.fragment.other;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.common.permission.PermissionCallback;
import cn.m4399.iab.iabutil.IabResult;
import cn.m4399.iab.iabutil.IabUpdater;
import cn.m4399.iab.iabutil.IabUtil;
import cn.m4399.operate.config.FragmentFactory;
import cn.m4399.operate.config.SdkContext;
import cn.m4399.operate.ui.activity.CommonActivity;
import cn.m4399.operate.ui.widget.CommonAlertDialog;
import cn.m4399.operate.util.ActivityGuard;
import cn.m4399.recharge.control.payimpl.PayImpl;
import cn.m4399.recharge.control.payimpl.factory.PayImplFactory;
import cn.m4399.recharge.core.ChannelConfig;
import cn.m4399.recharge.core.ConfigHolder;
import cn.m4399.recharge.core.OrderManager;
import cn.m4399.recharge.core.PayTypes;
import cn.m4399.recharge.model.AccountManager;
import cn.m4399.recharge.model.Coupon;
import cn.m4399.recharge.model.PayCurrency;
import cn.m4399.recharge.model.PayIco;
import cn.m4399.recharge.support.ChannelStore;
import cn.m4399.recharge.support.RechargeEnv;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.fragment.concrete.confirm.WoCfmFragment;
import cn.m4399.recharge.ui.widget.RechargeNavBarView;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class MainFragment extends BaseFragment implements
        IabUpdater.UpdateListener {
    /**
     * These request codes tell the two picker results apart in onActivityResult.
     */
    private final int REQUEST_COUPON_CODE = 201, REQUEST_CHANNEL_CODE = 202;
    // Main View
    private ImageView channelIcon, couponIcon;
    private TextView channelName, accountText;
    private Button payButton;
    private TextView couponText, sumText, productNameText, originMoneyText;
    private LinearLayout couponContainer;
    private LinearLayout channelChooseView;
    private View couponView;
    /**
     * Null until auto-picked or chosen in the picker; the pay button checks it so startPay never
     * sees null.
     */
    private PayIco selectedChannel;
    /**
     * Set only by a pay click made while no channel is chosen; every picker return clears it,
     * whether a channel came back or not.
     */
    private boolean payAfterChoose = false;
    /**
     * Cleared by refreshCouponInfo for type-2 channels, so the later refresh steps may see null
     * even after a coupon was picked.
     */
    private Coupon selectedCoupon;

    /**
     * Recreated by each doPay call from the channel's sdk id.
     */
    protected PayImpl payment;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An index of -1 from ChannelStore means the channel picker was cancelled, and the current
        // selection is kept with no payment waiting for a later pick.
        if (requestCode == REQUEST_CHANNEL_CODE) {
            if (ChannelStore.getCurrentIndex() != -1) {
                // not cancel pay channel
                selectedChannel = ChannelStore.getChannels().get(ChannelStore
                        .getCurrentIndex());
                refreshViews();
                // if fragment start from pay button, do the pay function
                if (payAfterChoose) {
                    // Pays only after refreshViews, so coupon clearing for the new channel has
                    // already happened; the flag is then cleared so the next pick does not pay
                    // again.
                    startPay();
                    payAfterChoose = false;
                }
            } else {
                payAfterChoose = false;
            }
        } else if (requestCode == REQUEST_COUPON_CODE) {
            // Only result code 1002 counts as a choice, and the coupon is read from the coupon
            // store, not from the returned intent.
            if (resultCode == 1002) {
                selectedCoupon = order.getCouponStore().getSelectedCoupon();
                refreshViews();
            }
        }
    }

    @Override
    protected void initData() {
        // order is a shared instance; its money is copied into OrderManager here before any view
        // uses it.
        order = AccountManager.getInstance();
        // init order money
        OrderManager.setMoney(order.getMoney());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        if (ActivityGuard.checkPageExpired(getActivity())) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        rootView = inflater.inflate(getLayoutId("m4399_rec_page_main"),
                container, false);
        setupViews();
        bindMainClicks();
        return rootView;
    }

    @Override
    protected void setupViews() {
        initNavBar();
        initView();
        this.accountText.setText(order.getAccountName());
        // The coupon is picked before the channel, so refreshCouponInfo can still drop it if the
        // auto-picked channel is type 2.
        if (host.shouldAutoSelect()) {
            selectBestCoupon();
            autoSelectChannel();
        }

        // refreshViews runs even without auto-selection, so the money and subject always show.
        refreshViews();
    }

    private void refreshViews() {
        // Order matters: refreshCouponInfo may null selectedCoupon, and refreshSubject and
        // refreshMoneyInfo must run after it to see that.
        refreshChannelInfo();
        refreshCouponInfo();
        refreshSubject();
        refreshMoneyInfo();
    }

    // 自动勾选支付渠道
    private void autoSelectChannel() {
        // The configured channel is used only if it exists and is neither special nor highlighted,
        // so a special or highlighted channel is never auto-picked.
        PayIco channel =
                ChannelStore.findChannel(ChannelConfig.getChannelId());
        if (channel != null && !(channel.isSpecial() || channel.highlighted)) {
            // 设为当前支付渠道
            selectedChannel = channel;
            order.setSelectedChannel(selectedChannel);
        } else {
            ChannelStore.setCurrentIndex(-1);// 没找到可用的支付渠道时清除选中
        }
    }

    private void initNavBar() {
        navBar = (RechargeNavBarView) findView("nav");
        navBar.setLeftText(getStringRes("m4399_rec_main_title"));
        navBar.setRightText(getStringRes("m4399_rec_help_title"));
        // Back finishes the whole activity instead of popping a fragment.
        navBar.setBackVisible(true);
        navBar.setOnClickListener(new RechargeNavBarView.NavBarListener() {

            @Override
            public void onBackClick() {
                getActivity().finish();
            }

            @Override
            public void onRightClick() {
                FragmentManager fm = getActivity()
                        .getSupportFragmentManager();
                HelpFragment help = new HelpFragment();
                FragmentTransaction trans = fm.beginTransaction();
                // Help replaces the page in frag_content and goes on the back stack, so back
                // returns here.
                trans.replace(ResourceUtils.getViewId("frag_content"), help);
                trans.addToBackStack(help.getClass().getName());
                trans.commitAllowingStateLoss();
            }

        });
    }

    private void initView() {
        channelName = (TextView) findView("main_channel");
        channelIcon = (ImageView) findView("main_channel_icon");
        couponText = (TextView) rootView.findViewById(getViewId(
                "tv_coupon_url"));
        couponContainer =
                (LinearLayout) rootView.findViewById(getViewId(
                        "ll_coupon_container"));
        channelChooseView =
                (LinearLayout) findView("choose_channel_view");
        couponView = rootView.findViewById(getViewId("coupon_view"));
        accountText =
                (TextView) findView("rec_account");
        sumText = (TextView) findView("sum");
        productNameText = (TextView) findView("product_name");
        originMoneyText = (TextView) findView("origin_money");
        couponIcon = (ImageView) findView("main_coupon_icon");
        payButton = (Button) findView("goto_pay");
    }

    private void selectBestCoupon() {
        // select best coupon
        int best = -1;
        // Picks the usable coupon with the highest amount; on ties the earliest one wins, because
        // only a strictly larger amount replaces it. For example, amounts 5, 10 and 10 select
        // index 1.
        for (int i = 0; i < order.getCouponStore().getCouponList().size(); i++) {
            // Unavailable coupons are skipped, so they can never be auto-picked.
            if (!order.getCouponStore().getCouponList().get(i).isAvailable()) {
                continue;
            }
            // The first usable coupon seeds best, so the comparison below always indexes a real
            // coupon.
            if (best < 0) {
                best = i;
            }
            best = order.getCouponStore().getCouponList().get(
                    i).getAmount() > order.getCouponStore().getCouponList().get(
                    best).getAmount() ? i : best;
        }
        // With no usable coupon, best stays -1 and no coupon is selected in the store.
        if (best > -1) {
            selectedCoupon = order.getCouponStore().getCouponList().get(best);
            // The choice is stored by serial in the coupon store, which is where onActivityResult
            // reads selections back from.
            order.getCouponStore().setSelectedSerial(
                    selectedCoupon.getSerial());
        }
    }

    private void bindMainClicks() {
        couponContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                openCouponList();
            }
        });
        channelChooseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChannelList();
            }
        });
        payButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // With no channel yet, the click opens the picker and flags that payment should
                // follow a successful pick.
                if (selectedChannel == null) {
                    payAfterChoose = true;
                    // show channels
                    openChannelList();
                } else {
                    payAfterChoose = false;
                    // start pay
                    startPay();
                }
            }

        });
    }

    private void startPay() {
        // Writing the channel first means every branch below, including the host and confirm
        // pages, sees the same choice.
        order.setSelectedChannel(selectedChannel);

        // 特殊支付方式的处理
        if (handleSpecialChannel()) {
            return;
        }
        // The first matching branch wins, in this order: highlighted but disallowed, special, id
        // 89 failing checkWeChatInstalled, SMS ids, QQ wallet unavailable, then doPay. A
        // highlighted channel that does allow the money falls through to the later checks.
        if (selectedChannel.highlighted && !selectedChannel
                .allowsValue(order.getMoney())) {
            dispatchChannel(selectedChannel.getSdkId());
        } else if (selectedChannel.isSpecial()) {
            dispatchChannel(selectedChannel.getSdkId());
        } else if (selectedChannel.getSdkId() == 89
                && !checkWeChatInstalled()) {
            // 微信支付模块不可用时不继续支付
        } else if (PayTypes.SMS_SDK_IDS.contains(selectedChannel.getSdkId())) {
            // 用户确保发送短信计费并且发起支付
            paySms();
        } else if (selectedChannel.getSdkId() == PayImpl.QQ_WALLET_ID && !isQqWalletAvailable()) {
            // Stops with a toast when no app resolves the QQ wallet intent.
            Toast.makeText(getActivity(),
                    ResourceUtils.getStringRes(
                            "m4399_rec_qq_wallet_not_support"), Toast.LENGTH_SHORT).show();
        } else {
            doPay();
        }
    }

    // 特殊支付操作的处理
    private boolean handleSpecialChannel() {
        // record money, subject
        Bundle saved = new Bundle();
        // Arguments for the confirm page: the money and the subject text as currently displayed.
        saved.putString("money", order.getMoney());
        saved.putString("subject", productNameText.getText().toString());
        BaseFragment fragment;
        boolean specialPay = true;
        // These two ids always go through the SMS dialog; payment then starts only from its send
        // button.
        if (selectedChannel.getSdkId() == 79
                || selectedChannel.getSdkId() == PayTypes.SMS_CONFIRM_ID) {
            showSmsDialog();
        }
        // 判断是否为联通支付
        else if (selectedChannel.getSdkId()
                == PayImplFactory.WO_SDK_ID && selectedChannel.allowsValue(order.getMoney())) {
            // The Wo confirm page is used only when the channel allows the current money;
            // otherwise specialPay turns false and startPay continues.
            fragment = new WoCfmFragment();
            fragment.setArguments(saved);
            host.showFragment(fragment, selectedChannel.getSdkId());
        } else {
            specialPay = false;
        }
        return specialPay;
    }

    @Override
    public void onStop() {
        // Saves the current choice to order whenever the page stops, including while a picker
        // activity is on top.
        order.setSelectedChannel(selectedChannel);
        super.onStop();
    }

    // 正常的支付操作
    private void doPay() {
        // Nothing happens when the factory returns null for the id or when checkPayThrottle
        // refuses the click.
        payment = PayImplFactory.create(getActivity(),
                selectedChannel.getSdkId());
        order.setSubject(productNameText.getText().toString());
        if (payment != null && checkPayThrottle()) {
            // Both callbacks hand the page to host.replaceFragment; showing and hiding are handled
            // the same way.
            payment.pay(order,
                    new cn.m4399.recharge.model.callback.PayCallback() {

                        @Override
                        public void showPage(BaseFragment page, int type) {
                            host.replaceFragment(page, type);
                        }

                        @Override
                        public void hidePage(BaseFragment page, int type) {
                            host.replaceFragment(page, type);
                        }

                    });
        }
    }

    // 检查微信支付模块是否可用，不可用时异步更新
    private boolean checkWeChatInstalled() {
        // True only when WeChat is installed and the module is ready. If the module is not ready,
        // an async update starts and false ends this click. onIabUpdated only logs the outcome, so
        // the user must press pay again.
        boolean result = false;
        //调用IabUtil中的函数判断是否支持微信支付
        int iabId = ConfigHolder.getInstance()
                .getIabId();
        String iabKey = ConfigHolder.getInstance()
                .getIabKey();
        IabUtil util =
                new IabUtil(
                        getActivity(), iabId, iabKey);
        if (!util.isWeChatInstalled()) {
            Toast.makeText(getActivity(),
                    ResourceUtils.getStringId("m4399_rec_wx_install_tips"),
                    Toast.LENGTH_LONG).show();
        } else {
            // 模块可用则继续支付，否则更新模块
            if (util.isModuleReady()) {
                result = true;
            } else {
                // 异步更新
                util.update(this);
            }
        }
        return result;
    }

    // 交给宿主处理该渠道
    private void dispatchChannel(int sdkId) {
        // The host decides how to handle channels this page does not pay through directly.
        host.dispatchChannel(sdkId);
    }

    // 短信计费前要先动态申请发短信权限
    private void paySms() {
        // doPay runs only after SEND_SMS is granted; a denial and a permanent denial both show the
        // same rationale toast.
        SdkContext.getInstance().getPermissionManager().request(getActivity(),
                new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        doPay();/* 获得权限 */
                    }

                    @Override
                    public void onDenied() {
                        Toast.makeText(getActivity(),
                                ResourceUtils.getStringRes(
                                        "m4399_rationale_sms_pay"), Toast
                                        .LENGTH_SHORT).show();
                    }

                    @Override
                    public void onPermanentlyDenied() {
                        Toast.makeText(getActivity(),
                                ResourceUtils.getStringRes(
                                        "m4399_rationale_sms_pay"), Toast
                                        .LENGTH_SHORT).show();
                    }
                },
                ResourceUtils.getStringRes("m4399_rationale_sms_permission"),
                Manifest.permission.SEND_SMS);
    }

    private boolean isQqWalletAvailable() {
        // Probes for an app that handles this mqqapi VIEW intent; nothing is launched here.
        Intent intent =
                new Intent("android.intent.action.VIEW",
                        Uri.parse("mqqapi://forward/url?src_type=web&style"
                                + "=default&=1&version=1&url_prefix"
                                + "=aHR0cHM6Ly9teXVuLnRlbnBheS5jb20vbXFxL3BheS9pbmRleC5zaHRtbD9zY2hlbWE9bTQzOTlzZGs6Ly9wb3JkZXI9MjAxNjA3MTIxOTQxMDczMzIzMzAwNyZhcHBfanVtcD0xJl93dj0xMDI3JnQ9MVYzZDY4OTZkZmQwN2M0YmMwNzA1ZDQ5OWVlYTU1ZDI=")
                );
        ComponentName componentName = intent.resolveActivity(getActivity()
                .getPackageManager());
        // True when some installed activity resolves the intent.
        return componentName != null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * 充值中心点击优惠券后跳转至选择优惠券界面
     */
    private void openCouponList() {
        // CommonActivity chooses which fragment to host from the fragment_type extra.
        Intent intent = new Intent(getActivity(), CommonActivity.class);
        Bundle data = new Bundle();
        // The empty Bundle adds no extras.
        intent.putExtra("fragment_type", FragmentFactory.TYPE_COUPON_SELECT);
        intent.putExtras(data);
        startActivityForResult(intent, REQUEST_COUPON_CODE);

    }

    /**
     * 启动选择支付渠道界面
     */
    private void openChannelList() {
        // 更改支付方式
        Intent intent = new Intent(getActivity(), CommonActivity.class);
        Bundle data = new Bundle();
        intent.putExtra("fragment_type", FragmentFactory.TYPE_CHANNEL_SELECT);
        intent.putExtras(data);
        // The result arrives in onActivityResult under REQUEST_CHANNEL_CODE.
        startActivityForResult(intent, REQUEST_CHANNEL_CODE);
    }

    /**
     * 刷新支付渠道的显示
     */
    private void refreshChannelInfo() {
        // With no channel, the name, icon and pay button keep whatever they showed before.
        if (selectedChannel == null) {
            // 尚未选择支付渠道
        } else {
            channelName.setText(selectedChannel.name);
            channelIcon.setVisibility(View.VISIBLE);
            // The icon is made visible before the async load ends; the drawable is set only if a
            // bitmap arrives.
            RechargeEnv.getImageLoader().loadImage(
                    selectedChannel.icoUrl, RechargeEnv.getDisplayOptions(),
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View
                                view, Bitmap loadedImage) {
                            if (loadedImage != null) {
                                BitmapDrawable iconDrawable = new
                                        BitmapDrawable(
                                        RechargeEnv
                                                .getAppContext()
                                                .getResources(), loadedImage);
                                channelIcon.setImageDrawable(iconDrawable);
                            }
                        }
                    });
            // Button text is refreshed only here, so it changes only when a channel exists.
            refreshPayButton();
        }
    }

    /**
     * 刷新优惠券显示
     */
    private void refreshCouponInfo() {
        // With no coupons the whole coupon row is hidden and nothing else is touched, so
        // selectedCoupon stays as it was.
        int couponSize = order.getCouponStore().getCouponList().size();
        // have no coupon, hide it
        if (couponSize > 0) {
            couponView.setVisibility(View.VISIBLE);
        } else {
            couponView.setVisibility(View.GONE);
            return;
        }

        // 类型为2的渠道不支持优惠券，清空优惠信息
        if (selectedChannel != null && selectedChannel.getType() == 2) {
            // Type-2 channels disable the coupon row, reset the store's selected serial and drop
            // selectedCoupon, so the subject and money refresh that follow see no coupon.
            couponIcon.setVisibility(View.GONE);
            couponContainer.setEnabled(false);
            couponText.setEnabled(false);
            couponText.setText(getStringRes("m4399_rec_coupon_unsupport"));
            // 清空优惠券
            order.getCouponStore().setSelectedSerial("-3");
            selectedCoupon = null;
        } else {
            couponIcon.setVisibility(View.VISIBLE);
            couponContainer.setEnabled(true);
            couponText.setEnabled(true);
            // selected coupon and used
            if (selectedCoupon != null) {
                // A chosen coupon shows its amount; otherwise the text shows how many coupons
                // exist.
                couponText.setText(
                        String.format(
                                getStringRes("m4399_rec_coupon_money_chosed"),
                                selectedCoupon.getAmount()));
            } else {
                couponText.setText(String.format(
                        getStringRes("m4399_rec_coupon_number"), couponSize));
            }
        }
    }

    /**
     * 刷新标题处的显示
     */
    private void refreshSubject() {
        // Currency scales money into display units for the subject and the coupon suffix.
        PayCurrency currency = ConfigHolder.getInstance()
                .getCurrency();
        String subject;
        // 设置了价格标签
        if (hasSubject()) {
            subject = order.getSubject();
        } else {
            // Without a set subject, the total is multiplied by the currency amount; for example,
            // a total of 10 with amount 10 gives 100, then the currency name.
            subject =
                    order.getTotalMoney() * currency.getAmount()
                            + currency.getName();
        }
        // 类型为3的渠道在标题后追加优惠券金额
        if (selectedChannel != null && selectedChannel.getType() == 3
                && selectedCoupon != null) {
            // 特殊处理一下后缀
            String coinName = selectedCoupon.getAmount()
                    * currency.getAmount() + currency.getName();
            // The suffix is HTML, so Html.fromHtml below renders it in colour; subjects that
            // contain markup will be rendered too.
            subject += "+<font color='#fe9515'>" + coinName
                    + "</font>";
        }
        productNameText.setText(Html.fromHtml(subject));
    }

    /**
     * 刷新标题下方钱的显示
     */
    private void refreshMoneyInfo() {
        // The discount applies when a coupon is set and the channel is unchosen or neither special
        // nor highlighted. For example, a total of 50 with a 10 coupon shows 40, with 50 struck
        // through.
        if (selectedCoupon != null && (selectedChannel == null || !(
                selectedChannel.isSpecial() || selectedChannel.highlighted))) {
            sumText.setText("" + (order.getTotalMoney() - selectedCoupon
                    .getAmount()));
            originMoneyText.setVisibility(View.VISIBLE);
            originMoneyText.setText(String.format(getStringRes("m4399_rec_origin_money")
                    , order.getTotalMoney()));
            /* 中划线 */
            originMoneyText.getPaint()
                    .setFlags(
                            Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

        } else {
            // With no discount, the raw order money is shown and the original-price line is
            // hidden.
            sumText.setText(order.getMoney());
            originMoneyText.setVisibility(View.GONE);
        }
    }

    /**
     * 刷新支付的点击按钮
     */
    private void refreshPayButton() {
        // Dereferences selectedChannel, so it may only be called once a channel is known, as
        // refreshChannelInfo does.
        if (selectedChannel.highlighted || selectedChannel.isSpecial()) {
            payButton.setText(getStringRes("m4399_rec_next_step"));
        } else {
            payButton.setText(getStringRes("m4399_rec_confirm_pay"));
        }
    }

    @Override
    public void onIabUpdated(IabResult result) {
        // Code 0 is success; in both cases the result is only logged and payment is not resumed.
        if (result.getCode() != 0) {
            Logger.log(
                    "Update iab module failed: %s", result.getMessage());
            return;
        }

        Logger.log("Update iab module success: " + result
                .getMessage());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // An activity that is not a FragmentHost fails here with a ClassCastException naming
            // it; the pay-click time is reset on each attach.
            host = (FragmentHost) activity;
            //防止频繁支付
            lastPayClickTime = 0;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragmentHost");
        }
    }

    // 短信支付确认弹窗
    private void showSmsDialog() {
        // Cancel only dismisses; send dismisses and then calls doPay, so the throttle and factory
        // checks still apply.
        CommonAlertDialog.AlertBuilder builder
                = new CommonAlertDialog.AlertBuilder(getActivity())
                .setCancelable(true)
                .setCancelButton(ResourceUtils.getStringRes("m4399_rec_cancel"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        })
                .setSureButton(ResourceUtils.getStringRes("m4399_rec_sms_send"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                                doPay();
                            }
                        });
        builder.setThemeRes(
                getStyleId("hpay_custom_confim_dialog"));
        // The custom layout's phone_tv view gets a listener that opens the dialer with the
        // hotline, without closing the dialog.
        builder.setLayoutRes(
                getLayoutId("m4399_ope_worn_alert_dialog"))
                .setViewListener(getViewId("phone_tv"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(
                                        Intent.ACTION_DIAL,
                                        Uri.parse("tel:"
                                                + ResourceUtils.getStringRes(
                                                "m4399_rec_hotline_4399")));
                                intent.setFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK);
                                MainFragment.this.startActivity(intent);
                            }
                        })
                .create().show();
    }
}
