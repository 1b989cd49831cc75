/*
 * Lets the user pick a coupon for the order or choose to use none, records the choice as a serial
 * in AccountManager's coupon store, and closes the activity with result 1002 and an empty intent.
 * onCreateView binds the CouponBaseFragment views first, then initData marks the no-use option,
 * shows the count, sets up the adapter and starts a load only when couponList is empty.
 * loadCoupons uses a checker that accepts every coupon, then updates the count and the empty
 * state. The links for getting more coupons open UserCenterActivity with FRG_TYPE set to 3.
 */
package cn.m4399.recharge.ui.fragment.other;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.common.ApiResult;
import cn.m4399.common.QueryCallback;
import cn.m4399.operate.util.ActivityGuard;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.fragment.CouponBaseFragment;
import cn.m4399.operate.ui.widget.CouponSelectAdapter;
import cn.m4399.recharge.model.AccountManager;
import cn.m4399.recharge.model.Coupon;
import cn.m4399.recharge.model.CouponHelper;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class CouponSelectFragment extends CouponBaseFragment {

    private CouponSelectAdapter couponAdapter;
    /**
     * "-3" holds only until onCreateView reads the store; "-2" is the serial this page uses for
     * using no coupon.
     */
    private String selectedCouponSerial = "-3";
    private TextView couponNumberText;
    private ImageView noUseImage;

    public CouponSelectFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // An expired page returns the base view, so none of the bindings below happen.
        if (ActivityGuard.checkPageExpired(getActivity()))
            return super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(
                ResourceUtils.getLayout("m4399_ope_coupon_select_fragment"), container, false);
        // Read before initData, which uses it both for the no-use icon and for the adapter's
        // selection.
        selectedCouponSerial = AccountManager.getInstance().getCouponStore().getSelectedSerial();
        // Must run first, because initData and bindListeners use views that the base class binds.
        super.bindViews(view);
        TextView title = (TextView) view.findViewById(ResourceUtils.getId("title"));
        title.setText(ResourceUtils.getString("m4399_ope_usercenter_coupon_center"));
        couponNumberText = (TextView) view.findViewById(ResourceUtils.getId("coupon_number_tv"));
        noUseImage = (ImageView) view.findViewById(ResourceUtils.getId("no_use_img"));
        initHeader();
        initData();
        bindListeners();
        return view;
    }

    @Override
    protected void showHowToGet() {
        Intent userCenterIntent = new Intent(this.getActivity(),
                UserCenterActivity.class);
        userCenterIntent.putExtra("FRG_TYPE", 3);
        getActivity().startActivity(userCenterIntent);
    }

    @Override
    protected void bindListeners() {
        updateLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The flag lets a successful load show the updated toast.
                updating = true;
                loadCoupons();
            }
        });
        navigationLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                back();
            }
        });

        noUseLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // Using no coupon is stored as serial "-2", the value initData checks to show the
                // chosen icon.
                AccountManager.getInstance().getCouponStore().setSelectedSerial("-2");
                // The intent carries no extras; the choice exists only in the coupon store.
                getActivity().setResult(1002, intent);
                getActivity().finish();
            }
        });

        moreLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showHowToGet();
            }
        });

        noMoreLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showHowToGet();
            }
        });

        bindCouponClickListener();
    }

    @Override
    protected void bindCouponClickListener() {
        couponListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index,
                    long id) {
                // The tapped index is used directly on couponList, the same list that
                // showCouponList gives the adapter.
                Coupon coupon = couponList.get(index);
                AccountManager.getInstance().getCouponStore().setSelectedSerial(coupon.getSerial());
                Intent intent = new Intent();
                getActivity().setResult(1002, intent);
                getActivity().finish();
            }
        });
    }

    @Override
    protected void showCouponList() {
        couponAdapter.setItems(couponList);
    }

    @Override
    protected void loadCoupons() {
        // Fill-after keeps the spinner's last frame until the callback clears the animation.
        loadingAnimation.setFillAfter(true);
        updateImage.startAnimation(loadingAnimation);

        couponModel.queryCoupons(new QueryCallback() {

            @Override
            public void onResult(ApiResult result) {
                updateImage.clearAnimation();
                if (result.isSuccess()) {
                    couponList = couponModel.getCouponList();
                    // The header counts the coupons just loaded
                    couponNumberText.setText(Html.fromHtml(String.format(
                            ResourceUtils.getString("m4399_rec_coupon_number"),
                            "<font color='#ff2c2c'> " + couponList.size() + " </font>")));
                    updateEmptyState();
                    if (updating) {
                        ToastUtil.show(
                                getActivity(),
                                ResourceUtils.getString("m4399_ope_coupon_upd_suc"));
                    }
                } else {
                    // On failure the result message is shown and the base class's network-error
                    // state is displayed.
                    ToastUtil.show(getActivity(), result.getMessage());
                    showNetworkError();
                }
            }
        }, new CouponHelper.CouponChecker() {

                    @Override
                    public boolean isUsable(int requiredMoney,
                            int payoff) {
                        // Every coupon is accepted whatever its required money and payoff, so the
                        // list is not filtered by the order amount.
                        return true;
                    }
                });
    }

    @Override
    protected void back() {
        getActivity().finish();
    }

    protected void initHeader() {}

    @Override
    protected void initData() {
        // The no-use icon shows as chosen only when the stored serial is "-2".
        if (selectedCouponSerial.equals("-2")) {
            noUseImage.setImageResource(ResourceUtils
                    .getDrawable("m4399_rec_coupon_chosed"));
        } else {
            noUseImage.setImageResource(ResourceUtils
                    .getDrawable("m4399_rec_coupon_unchosed"));
        }
        // Set here before any load; loadCoupons queries through this store.
        couponModel = AccountManager.getInstance().getCouponStore();
        String couponNumber = String.format(
                ResourceUtils.getString("m4399_rec_coupon_number"),
                "<font color='#ff2c2c'> "
                        + couponModel.getCouponList().size()
                        + " "
                        + "</font>");
        couponNumberText.setText(Html.fromHtml(couponNumber));
        couponAdapter = new CouponSelectAdapter(getActivity(), couponList);
        couponAdapter.setSelectedSerial(selectedCouponSerial);
        couponListView.setAdapter(couponAdapter);
        // A non-empty couponList only updates the empty state; an empty one starts a load, which
        // shows the success toast only when updating is set.
        if (couponList.size() > 0) {
            updateEmptyState();
        } else {
            loadCoupons();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
