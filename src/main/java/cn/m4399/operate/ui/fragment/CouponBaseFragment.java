/*
 * Shared base for the coupon list pages. bindViews looks up the views, loads the loading animation
 * and creates the navigator; the abstract methods leave loading, listing, clicks and back handling
 * to subclasses. couponList holds the loaded coupons. updateEmptyState switches between the empty
 * panel and the scrolling list and hands the list case to showCouponList. showNetworkError reuses
 * the empty panel with a network message and image.
 */
package cn.m4399.operate.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.control.accountcenter.AccountCenterNavigator;
import cn.m4399.operate.ui.widget.ListView4ScrollView;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.model.Coupon;
import cn.m4399.recharge.model.CouponHelper;
import cn.m4399.recharge.utils.common.AppUtil;
import cn.m4399.recharge.utils.common.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class CouponBaseFragment extends Fragment {

    protected LinearLayout noUseLayout;
    protected LinearLayout moreLayout;
    protected LinearLayout navigationLeft;
    protected LinearLayout noCouponLayout;
    protected ListView4ScrollView couponListView;
    protected LinearLayout noMoreLayout;
    protected RelativeLayout updateLayout;
    protected ImageView updateImage;
    protected TextView noCouponText;
    protected NestedScrollView scrollView;
    protected AccountCenterNavigator accountCenter;
    protected ImageView douImage;

    protected Animation loadingAnimation;
    /**
     * Starts as an empty list, not null, so updateEmptyState can read its size before any load.
     */
    protected List<Coupon> couponList = new ArrayList<>();
    protected boolean updating;

    /**
     * Not assigned here; a subclass must set it before showHowToGet runs.
     */
    protected CouponHelper couponModel;

    @Override
    public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container,
                                 Bundle savedInstanceState) {
        // Uses Fragment's default; the views exist only once bindViews has been called with an
        // inflated root.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Must run before any other method here, since they all use these fields; it also resets
     * updating to false.
     */
    protected void bindViews(View root) {
        noUseLayout = (LinearLayout) root.findViewById(ResourceUtils.getId("coupon_no_use_la"));
        navigationLeft = (LinearLayout) root.findViewById(ResourceUtils.getId("navigation_left"));
        couponListView = (ListView4ScrollView) root.findViewById(ResourceUtils.getId("coupon_lv"));
        noCouponLayout = (LinearLayout) root.findViewById(ResourceUtils.getId("coupon_no"));
        moreLayout = (LinearLayout) root.findViewById(ResourceUtils.getId("coupon_more"));
        noMoreLayout = (LinearLayout) root.findViewById(ResourceUtils.getId("coupon_no_more"));
        updateLayout = (RelativeLayout) root.findViewById(ResourceUtils.getId("coupon_update"));
        updateImage = (ImageView) root.findViewById(ResourceUtils.getId("coupon_update_img"));
        noCouponText = (TextView) root.findViewById(ResourceUtils.getId("coupon_no_tv"));
        scrollView = (NestedScrollView) root.findViewById(ResourceUtils.getId("coupon_scroll"));
        douImage = (ImageView) root.findViewById(ResourceUtils.getId("coupon_dou_img"));

        updating = false;
        loadingAnimation = AnimationUtils.loadAnimation(getContext(),
                                                        ResourceUtils.getAnim("m4399_rec_loading_anim"));
        accountCenter = new AccountCenterNavigator(this);
    }

    protected abstract void initData();

    protected abstract void bindCouponClickListener();

    protected abstract void back();

    protected abstract void loadCoupons();
    
    protected abstract void bindListeners();

    protected void showHowToGet() {
        // Checks the network first, so offline users get a toast instead of a web page that cannot
        // load.
        if (AppUtil.isNetworkAvailable(getActivity())) {
            accountCenter.openComplaints(couponModel.getCouponUrl(),
                                ResourceUtils.getString("m4399_ope_coupon_how_to_get"));
        } else {
            ToastUtil.show(getActivity(),
                           ResourceUtils.getString("m4399_ope_coupon_network_abnormal"));
        }
    }

    protected abstract void showCouponList();

    /**
     * Unlike the empty state, this leaves moreLayout as it is and hides the no-more row.
     */
    protected void showNetworkError() {
        noCouponLayout.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);

        noCouponText.setText(ResourceUtils.getString("m4399_ope_coupon_network_failure"));
        noMoreLayout.setVisibility(View.GONE);
        douImage.setImageResource((ResourceUtils.getDrawable("m4399_rec_coupon_network_error")));
    }

    /**
     * 有没有代金券显示。
     */
    protected void updateEmptyState() {
        // An empty list shows the no-coupon panel and the no-more row; a non-empty one shows the
        // scroll view and lets the subclass fill the list.
        if (couponList.size() == 0) {
            moreLayout.setVisibility(View.GONE);
            noCouponLayout.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);

            noCouponText.setText(ResourceUtils.getString("m4399_ope_coupon_no"));
            douImage.setImageResource((ResourceUtils.getDrawable("m4399_rec_no_coupon")));
            noMoreLayout.setVisibility(View.VISIBLE);
        } else {
            moreLayout.setVisibility(View.VISIBLE);
            noCouponLayout.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);

            showCouponList();
        }

    }

}
