/*
 * Builds the common payment page for one channel: data comes from the order registry and the
 * account singleton, views are filled from it, and the pay button hands the order to a pay
 * implementation. initData, reached from onCreate, takes the host's type as sdkId and loads the
 * matching RechargeOrder, PayImpl and unit. setupViews fills the nav bar, sum, subject, unit, role
 * info, hotline and instruction link, and needs rootView set because initView and findView read
 * it. bindClicks adds the other-type, pay and instruction listeners on top of the base ones, and
 * startPay sends both success and failure back to the host's onPayResult.
 */
package cn.m4399.recharge.ui.fragment.abs;

import android.graphics.Paint;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.control.payimpl.PayImpl;
import cn.m4399.recharge.control.payimpl.factory.PayImplFactory;
import cn.m4399.recharge.core.ConfigHolder;
import cn.m4399.recharge.core.OrderManager;
import cn.m4399.recharge.model.AccountManager;
import cn.m4399.recharge.model.PayCurrency;
import cn.m4399.recharge.model.RechargeOrder;
import cn.m4399.recharge.model.callback.PayCallback;
import cn.m4399.recharge.ui.widget.RechargeNavBarView;
import cn.m4399.recharge.ui.widget.TimedEnabledButton;
import cn.m4399.recharge.utils.common.Convert;

/**
 * 所有支付 Fragment 的基类，实现默认支付 Fragemnt 初始化，以及展示的主要逻辑。
 *
 */
public abstract class TypeFragment extends BaseFragment {

    /**
     * Created in initData for sdkId; startPay skips paying when the factory gave null.
     */
    protected PayImpl payImpl;

    /**
     * The host's type, copied in initData; it keys both OrderManager and PayImplFactory.
     */
    protected int sdkId;
    /**
     * Found in bindClicks, where each click disables it before calling startPay.
     */
    protected TimedEnabledButton payButton;

    /**
     * Order entry for sdkId; its product supplies the nav title, unit and instruction texts.
     */
    protected RechargeOrder channel;
    protected String unit;

    protected TextView sumView;
    protected TextView productNameView;

    @Override
    protected void bindClicks() {
        // Keeps the cancel and hotline bindings from BaseFragment.
        super.bindClicks();

        LinearLayout otherType = (LinearLayout) findView("other_type");
        if (otherType != null) {
            otherType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the activity's back handling, the same action as the nav bar's back
                    // button.
                    getActivity().onBackPressed();
                }
            });
        }

        payButton = (TimedEnabledButton) findView("goto_pay");
        if (payButton != null) {
            payButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While the view stays disabled, further taps on it do not reach startPay.
                    v.setEnabled(false);
                    startPay();
                }
            });
        }

        TextView instructionLink = (TextView) findView("sdk_instruction");
        if (instructionLink != null) {
            instructionLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Title and content are both read from the channel's product at click time.
                    String content = TypeFragment.this.channel.product.instructionContent;
                    showInstruction(TypeFragment.this.channel.product.instructionTitle, content);
                }
            });
        }
    }

    @Override
    protected void initData() {
        this.sdkId = getFragmentType();
        // channel may be null if no order matches sdkId, and the next lines dereference it without a
        // check.
        this.channel = OrderManager.getOrder(this.sdkId);

        // getActivity() is available here because onCreate runs after onAttach.
        this.payImpl = PayImplFactory.create(getActivity(), this.sdkId);

        this.unit = this.channel.product.unit;
        // The AccountManager singleton, so the sum, count, coupon and role info read later are
        // shared, not held per fragment.
        this.order = AccountManager.getInstance();
    }

    @Override
    protected void setupViews() {
        // setupNavBar and initView must come first: initView sets sumView and productNameView,
        // which showSum and refreshSubject check.
        setupNavBar();
        initView();

        // 面额
        showSum();
        refreshSubject();
        refreshUnit();

        // 区服、角色等展示信息
        showRoleInfo();
        // 客服电话
        showHotline();
        // 充值说明链接
        showInstructionLink();
    }

    private void initView() {
        // Missing ids leave these fields null, and the later setters then skip them.
        sumView = (TextView) rootView.findViewById(getViewId("sum"));
        productNameView = (TextView) rootView.findViewById(getViewId("product_name"));
    }

    protected void setupNavBar() {
        // 导航栏
        navBar = (RechargeNavBarView) findView("nav");
        // Unlike the other views, the nav bar is not null-checked, so every layout used with this
        // class must contain it.
        navBar.setLeftText(this.channel.product.title);
        navBar.setLeftVisible(false);
        navBar.setOnClickListener(new RechargeNavBarView.NavBarListener() {
            @Override
            public void onBackClick() {
                getActivity().onBackPressed();
            }

            @Override
            public void onRightClick() {

            }
        });
    }

    /**
     * 显示当前支付金额
     */
    protected void showSum() {
        if (sumView != null) {
            // Shows the shared order's sum, the same value FragmentFactory passes to getPayInfo.
            this.sumView.setText(this.order.getSum());
        }
    }

    protected void setSumText(String sum) {
        if (sumView != null) {
            this.sumView.setText(sum);
        }
    }

    /**
     * 显示商品描述及赠品信息
     */
    protected void refreshSubject() {
        if (productNameView != null) {
            PayCurrency currency = ConfigHolder.getInstance().getCurrency();
            // Without a subject, the text is count times the currency amount followed by the
            // currency name; for count 10 and amount 10 that is 100 before the name. A selected
            // channel of type 3 with a coupon appends a plus sign and the coupon amount times the
            // currency amount in a font tag, which Html.fromHtml renders in color.
            String subject = hasSubject() ? this.order.getSubject()
                    : (this.order.getCount() * currency.getAmount()) + currency.getName();
            // 附加赠品信息
            if (this.order.getSelectedChannel() != null && this.order.getSelectedChannel().getType() ==3 && this.order.getCoupon() != null) {
                String bonus = (this.order.getCoupon().getAmount() * currency.getAmount()) + currency.getName();
                subject += "+<font color='#fe9515'>" + bonus + "</font>";
            }
            productNameView.setText(Html.fromHtml(subject));
        }
    }

    protected void setSubject(String count) {
        // Parsed before the view check, so a non-numeric string throws NumberFormatException even
        // when there is no product view.
        int buyCount = Integer.parseInt(count);
        if (this.productNameView != null) {
            // With order count 10, buyCount 15 and currency amount 10, the tail is (15 − 10) × 10
            // = 50 with the currency name after the head; an equal count falls back to
            // refreshSubject, and a smaller count leaves the text as it is.
            if (buyCount > this.order.getCount()) {
                PayCurrency currency = ConfigHolder.getInstance().getCurrency();
                String head = hasSubject() ? this.order.getSubject()
                        : (this.order.getCount() * currency.getAmount()) + currency.getName();
                String tail = (buyCount - this.order.getCount()) * currency.getAmount()+currency.getName();
                String subject = head + "+" + tail;
                // 附加赠品信息
                if (this.order.getSelectedChannel() != null && this.order.getSelectedChannel().getType() ==3 && this.order.getCoupon() != null) {
                    String bonus = (this.order.getCoupon().getAmount() * currency.getAmount()) + currency.getName();
                    subject += "+<font color='#fe9515'>" + bonus + "</font>";
                }
                productNameView.setText(Html.fromHtml(subject));
            } else if (buyCount == this.order.getCount()) {
                refreshSubject();
            }
        }
    }

    /**
     * 更新单位
     */
    protected void refreshUnit() {
        // Re-reads the unit from channel, so a subclass that changes channel can call this to show
        // the new unit.
        this.unit = this.channel.product.unit;
        TextView unitLabel = (TextView) findView("unit");
        if (unitLabel != null) {
            unitLabel.setText(unit);
        }
    }

    /**
     * 展示区服、角色等
     */
    protected void showRoleInfo() {
        TextView roleInfo = (TextView) findView("role_info");
        if (roleInfo != null) {
            // Made visible explicitly, so a layout can keep the role line hidden until this runs.
            roleInfo.setVisibility(View.VISIBLE);
            roleInfo.setText(this.order.getRoleInfo());
        }
    }

    /**
     * 显示客服的联系信息
     */
    public void showHotline() {
        TextView textView = (TextView) findView("sdk_telephone");
        // The text comes from a fixed string resource, not from channel; channel only gates it.
        // The underline marks it as clickable, and BaseFragment's hotline click offers to dial
        // this text.
        if (textView != null && this.channel != null) {
            textView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            textView.setText(getStringRes("m4399_rec_hotline_4399"));
        }
    }

    /**
     * 设置充值说明以及链接。
     */
    protected void showInstructionLink() {
        TextView textInstructionLink = (TextView) findView("sdk_instruction");
        if (textInstructionLink != null) {
            textInstructionLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

            // An empty label leaves whatever text the layout already has.
            String instructionLink = this.channel.product.instructionLabel;
            if (!Convert.isEmpty(instructionLink)) {
                textInstructionLink.setText(instructionLink);
            }
        }
    }

    /**
     * 跳转到支付界面。
     */
    protected void startPay() {
        // productNameView is read without a null check, so a page that starts a payment needs a
        // product_name view; its displayed text, with the fromHtml markup already rendered away,
        // becomes the order's product name.
        this.order.setProductName(this.productNameView.getText().toString());
        // The product name is stored even when checkPayThrottle rejects the click and shows its
        // toast.
        if (this.payImpl != null && checkPayThrottle()) {
            this.payImpl.pay(this.order, new PayCallback() {
                @Override
                public void onSuccess(BaseFragment page, int type) {
                   // Success and failure both go to onPayResult, so the host chooses the next page
                   // either way.
                   TypeFragment.this.host.onPayResult(page, type);
                }

                @Override
                public void onFailure(BaseFragment page, int type) {
                    TypeFragment.this.host.onPayResult(page, type);
                }
            });
        }
    }
}
