/*
 * Shows the player's coupon list, handles taps, refresh and back navigation, and lets the player
 * draw a delayed coupon once its countdown ends. onCreateView inflates the layout and lets the
 * base class bind the views; initData then registers the fragment as the floating ball's tick
 * listener, builds the adapter, and either shows the cached list or queries the model. When the
 * model holds a delayed coupon, loadCoupons puts it first and sets adapter type 1, and onTick then
 * drives that first row's countdown. At zero, onTick shows a mask whose button carries
 * drawCouponListener, as onClick also does. maskLayout is set by whichever of onTick or onClick
 * ran last and is read in the draw callback.
 */
package cn.m4399.operate.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.common.ApiCallback;
import cn.m4399.common.ApiResult;
import cn.m4399.operate.config.SdkContext;
import cn.m4399.operate.ui.widget.CouponListAdapter;
import cn.m4399.operate.ui.widget.ball.AssistManager;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.model.Coupon;
import cn.m4399.recharge.model.CouponHelper;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

import java.util.ArrayList;

public class CouponListFragment extends CouponBaseFragment implements CouponListAdapter.OnCouponClickListener, AssistManager.TickListener {
    private CouponListAdapter couponAdapter;
    /**
     * The first row's draw mask. onTick or onClick assigns it, and the draw result hides it.
     */
    private RelativeLayout maskLayout;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(
                ResourceUtils.getLayoutId("m4399_ope_coupon_fragment"),
                container, false);
        // initData and bindListeners use the list and layout views, so they run after the base
        // class has bound the inflated root.
        super.bindViews(root);
        initData();
        bindListeners();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // initData sets the listener again when the view is created anew.
        SdkContext.getInstance().getFloatingBall().setTickListener(null);
        super.onDestroyView();
    }

    @Override
    protected void bindListeners() {
        updateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the load as started from the refresh control, so a successful result also
                // shows the update-success toast.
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

        // The "more" and "no more" footers both open the same how-to-get screen.
        moreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHowToGet();
            }
        });

        noMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHowToGet();
            }
        });

        bindCouponClickListener();
    }

    @Override
    protected void bindCouponClickListener() {
        /* 点击卡券的响应 */
        couponListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Position indexes couponList directly. The checks run in order and only the first
                // match toasts, so an overdue coupon from another game shows the game-difference
                // message. Locked coupons and any other state get no response.
                Coupon coupon = couponList.get(position);
                if (coupon.isNormal()) {
                    ToastUtil.show(getActivity(), ResourceUtils.getString("m4399_ope_coupon_normal"));
                } else if (!coupon.getGameKey().equals(SdkContext.getInstance().getGameInfo().getGameKey())) {
                    ToastUtil.show(getActivity(), ResourceUtils.getString("m4399_ope_coupon_game_diff"));
                } else if (coupon.isOverdue()) {
                    ToastUtil.show(getActivity(), ResourceUtils.getString("m4399_ope_coupon_overdue"));
                } else if (coupon.isLocked()) {
                    /* 礼券被锁定状态，此时不做响应 */
                }
            }
        });
    }

    @Override
    protected void loadCoupons() {
        // Fill-after keeps the spinning icon in its last frame until the callback clears the
        // animation.
        loadingAnimation.setFillAfter(true);
        updateImage.startAnimation(loadingAnimation);

        couponModel.queryCoupons(new ApiCallback() {
                    @Override
                    public void onResult(ApiResult result) {
                        updateImage.clearAnimation();
                        if (result.isSuccess()) {
                            // With a delayed coupon, a fresh list is built with that coupon at
                            // index 0 ahead of the model's list, and onTick(0) runs its zero-count
                            // branch once on the first row.
                            if (couponModel.getDelayCoupon() != null) {
                                couponList = new ArrayList<>();
                                couponList.add(couponModel.getDelayCoupon());
                                couponList.addAll(couponModel.getCouponList());
                                couponAdapter.setType(1);
                                onTick(0);
                            } else {
                                // Without a delayed coupon, the model's list is used as returned
                                // and the adapter goes back to type 0.
                                couponList = couponModel.getCouponList();
                                couponAdapter.setType(0);
                            }

                            updateEmptyState();
                            if (updating) {
                                ToastUtil.show(getActivity(), ResourceUtils.getString("m4399_ope_coupon_upd_suc"));
                            }
                        } else {
                            // On failure the result's message is toasted and the network-error
                            // state is shown in place of the list.
                            ToastUtil.show(getActivity(), result.getMessage());
                            // 显示网络错ui
                            showNetworkError();
                        }
                    }
                },
                new CouponHelper.CouponChecker() {
                    @Override
                    public boolean isUsable(int yuanamount, int zhifuamount) {
                        return true;
                    }
                }
        );
    }

    @Override
    protected void showCouponList() {
        couponAdapter.setItems(couponList);
    }

    @Override
    protected void back() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // If this is the only fragment the manager holds, the activity is finished; otherwise the
        // back stack is popped. For example, with one fragment, back closes the screen.
        if (fm.getFragments().size() == 1) {
            getActivity().finish();
        } else {
            fm.popBackStack();
        }
    }

    @Override
    protected void initData() {
        // Registration happens before the adapter exists, which is why onTick also checks
        // couponAdapter for null.
        SdkContext.getInstance().getFloatingBall().setTickListener(this);

        // An existing model is kept, so coupons it already holds survive a rebuilt view.
        if (couponModel == null) {
            couponModel = new CouponHelper();
        }

        couponAdapter = new CouponListAdapter(getActivity(), couponList);

        // Type follows the same rule as loadCoupons: 1 when a delayed coupon exists, 0 otherwise.
        couponAdapter.setType(couponModel.getDelayCoupon() == null ? 0 : 1);
        couponListView.setAdapter(couponAdapter);
        couponAdapter.setClickListener(this);

        // A non-empty cached list is shown without a query; an empty one triggers loadCoupons.
        if (couponList.size() > 0) {
            updateEmptyState();
        } else {
            loadCoupons();
        }
    }

    @Override
    public void onTick(int count) {
        Logger.debug("count down remains：" + count);
        // The listener is registered with the assist manager in initData and released in
        // onDestroyView; a tick that still finds no activity is skipped.
        if (getActivity() == null) {
            Logger.debug("couponlistfragmen's activity has destroy");
            return;
        }
        if (couponAdapter == null) {
            return;
        }
        // The countdown UI lives only on the first row, which is the delayed coupon when type is
        // 1; without a delayed coupon, or before that row is laid out, the tick is skipped.
        ViewGroup itemView = (ViewGroup) couponListView.getChildAt(0);

        if (itemView == null || couponModel.getDelayCoupon() == null) {
            return;
        }

        TextView couponExpireDate = (TextView) itemView.findViewById(ResourceUtils.getId("coupon_expire_date"));
        // A positive count shows the remaining time. Zero or below switches the row to its
        // normal-colored validity date, reveals the mask and wires its button to draw.
        if (count > 0) {
            couponExpireDate.setText(formatCountDown(count));
        } else {
            couponExpireDate.setTextColor(getContext().getResources().getColor(ResourceUtils.getColorId("m4399_ope_perfect_nickname_text")));
            couponExpireDate.setText(String.format(ResourceUtils.getString("m4399_ope_coupon_valid_date"
            ), couponList.get(0).getExpireDate()));

            maskLayout = (RelativeLayout) itemView.findViewById(ResourceUtils.getId("coupon_get_mask"));
            maskLayout.setVisibility(View.VISIBLE);
            TextView getCouponText = (TextView) itemView.findViewById(ResourceUtils.getId("coupon_get_tv"));
            getCouponText.setOnClickListener(drawCouponListener);
        }
    }

    /**
     * Splits seconds into zero-padded minutes and seconds for the get-condition string. For
     * example, 125 gives min 2 and second 5, so "02" and "05". Minutes are not capped, so 6000
     * gives "100" and "00".
     */
    public static String formatCountDown(int countDown) {

        int min = countDown / 60;
        int second = countDown - min * 60;
        String minS, secondS;
        if (min < 10) {
            minS = "0" + min;
        } else {
            minS = "" + min;
        }
        if (second < 10) {
            secondS = "0" + second;
        } else {
            secondS = "" + second;
        }

        return String.format(ResourceUtils.getString("m4399_ope_get_condition"), minS, secondS);
    }

    @Override
    public void onClick(View item) {
        // The clicked view is taken as the mask layout itself. Its get button is rewired to draw,
        // and the mask is remembered for the result callback.
        maskLayout = (RelativeLayout) item;
        View getCouponText = item.findViewById(ResourceUtils.getId("coupon_get_tv"));
        getCouponText.setOnClickListener(drawCouponListener);
    }

    public View.OnClickListener drawCouponListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The button stays disabled while the request runs, so repeated taps send no second
            // draw; every result re-enables it.
            v.setEnabled(false);
            // Index 0 is the delayed coupon only because loadCoupons puts it first in the list;
            // drawing relies on that ordering.
            couponModel.drawDelayCoupon(couponList.get(0).getSerial(), new ApiCallback() {
                        @Override
                        public void onResult(final ApiResult result) {
                            v.setEnabled(true);
                            ToastUtil.show(getActivity(), result.getMessage());
                            // On success the mask is hidden, the first coupon is marked drawn, and
                            // the adapter drops to type 0 and redraws, so the row renders as an
                            // ordinary coupon.
                            if (result.isSuccess()) {
                                maskLayout.setVisibility(View.GONE);
                                couponList.get(0).setDrawn(true);
                                couponAdapter.setType(0);
                                couponAdapter.notifyDataSetChanged();
                            } else if (result.getCode() == 10709) {//抢光
                                maskLayout.setVisibility(View.GONE);
                                couponListView.getChildAt(0).findViewById(ResourceUtils.getId("coupon_limit")).setVisibility(View.GONE);
                                TextView expireDate = (TextView) couponListView.getChildAt(0).findViewById(ResourceUtils.getId("coupon_expire_date"));
                                expireDate.setText(ResourceUtils.getString("m4399_ope_draw_coupon_has_empty"));
                                expireDate.setTextColor(v.getResources().getColor(ResourceUtils.getColorId("m4399_ope_coupon_cannot_use")));
                                v.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ToastUtil.show(getActivity(), result.getMessage());
                                    }
                                });
                            }
                        }
                    }
            );

        }
    };
}
