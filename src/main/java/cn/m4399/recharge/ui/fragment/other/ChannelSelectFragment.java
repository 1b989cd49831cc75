/*
 * Shows the payment channels for the current order and saves the user's pick in ChannelStore
 * before closing the activity. The list comes from ChannelStore.filterChannels using the order's
 * selected index. A balance request runs alongside it, and when it finishes the adapter redraws so
 * the youbi row shows the balance or a retry text. getView styles each row by availability, type
 * and coupon support, and can hide highlighted rows once RechargeState is marked. Back presses go
 * to onBack, which either closes at once or opens a dialog offering to pay with the default
 * channel.
 */
package cn.m4399.recharge.ui.fragment.other;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.config.SdkContext;
import cn.m4399.operate.util.ActivityGuard;
import cn.m4399.operate.ui.activity.CommonActivity;
import cn.m4399.operate.ui.widget.CommonAlertDialog;
import cn.m4399.recharge.RechargeSdk;
import cn.m4399.recharge.control.request.BalanceRequest;
import cn.m4399.recharge.core.RequestTask;
import cn.m4399.recharge.model.AccountManager;
import cn.m4399.recharge.model.PayIco;
import cn.m4399.recharge.support.ChannelStore;
import cn.m4399.recharge.support.RechargeConfig;
import cn.m4399.recharge.support.RechargeEnv;
import cn.m4399.recharge.support.RechargeState;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class ChannelSelectFragment extends BaseFragment implements
        CommonActivity.OnBackListener {
    private ListView channelList;
    /**
     * A SparseArray read only through valueAt(position), so list positions are indices into the
     * array, not its keys.
     */
    private SparseArray<PayIco> channels;
    private ChannelAdapter adapter;
    /**
     * Taken from the order in initData and passed to filterChannels.
     */
    private int selectedIndex;
    protected LinearLayout navLeft;
    /**
     * True when the order's coupon store has coupons; only then do type 2 and type 3 rows get
     * coupon labels.
     */
    private boolean supportCoupon;
    private boolean supportExcess;

    /**
     * Holds "0" until the request ends, then the trimmed balance, or "-1" on failure; both the row
     * text and the click handler check for "-1".
     */
    private String youbiBalance = "0";

    public ChannelSelectFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // An expired page returns the base view without a list, listeners or balance request.
        if (ActivityGuard.checkPageExpired(getActivity()))
            return super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(
                getLayoutId("m4399_rec_channel_select_fragment"), container,
                false);
        ((CommonActivity) getActivity()).setBackListener(this);
        supportExcess = RechargeSdk.getInstance().isExcessSupported();
        navLeft = (LinearLayout) rootView.findViewById(ResourceUtils.getId("navigation_left"));
        channelList = (ListView) findView("channel_lv");
        // Marking state here can collapse highlighted rows in getView.
        RechargeState.mark();
        initTitle();
        loadChannels();
        // Runs after loadChannels so the adapter exists when the callback calls
        // notifyDataSetChanged.
        fetchYoubiBalance();
        bindListeners();
        return rootView;
    }

    private void fetchYoubiBalance() {
        RequestParams params = new RequestParams();
        // User id, access token and game union come from SdkContext and make up the whole request.
        params.put("uid", SdkContext.getInstance().getUserInfo().getUid());
        params.put("token", SdkContext.getInstance().getUserInfo().getAccessToken());
        params.put("game_union", SdkContext.getInstance().getGameInfo().getGameUnion());

        // The request shows a progress dialog. The callback stores the balance and redraws the rows.
        new RequestTask<>(getContext(), new BalanceRequest(
                params), new RequestTask.Callback<Object>() {

            @Override
            public void onResult(boolean successful, int resultCode, String resultDesc, Object data) {
                onBalanceResult(successful, resultCode, resultDesc, (String) data);
            }

            public void onBalanceResult(boolean successful, int resultCode, String resultDesc, String data) {
                if (successful) {
                    // Each ".00" is removed: "100.00" becomes "100", while "12.50" is left as it
                    // is.
                    youbiBalance = data.replace(".00", "");
                } else {
                    youbiBalance = "-1";
                }
                // Redraws the rows so the youbi row shows the new balance or the failure text.
                adapter.notifyDataSetChanged();
            }
        }).execute(RequestTask.SHOW_DIALOG, getStringRes("m4399_rec_fetching_youbi_balance"));
    }

    private void bindListeners() {
        navLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PayIco item = channels.valueAt(position);
                // Rows of type -1 or -2 ignore clicks; type -1 rows are the ones drawn as not
                // supporting the amount.
                if (item.getType() != -1
                        && item.getType() != -2) {
                    // A channel with sdk id 0 does not select while the balance is "-1"; the click
                    // fetches the balance again instead.
                    if (item.getSdkId() == 0 && youbiBalance.equals("-1")) {
                        fetchYoubiBalance();
                    } else {
                        // The list position is stored, which is an index into the filtered array,
                        // and the activity then closes.
                        ChannelStore.select(position);
                        getActivity().finish();
                    }
                }
            }
        });
    }

    private void back() {
        onBack();
    }

    private void initTitle() {
        // The coupon-refresh control in the shared header is not used on this page.
        findView("coupon_update").setVisibility(View.GONE);
        ((TextView) findView("title"))
                .setText(getStringRes("m4399_rec_choose_channel_title"));
    }

    private void loadChannels() {
        channels = ChannelStore.getChannels();
        // The filtered set for selectedIndex replaces the earlier value; it backs both the adapter
        // and the click handler.
        channels = ChannelStore.filterChannels(selectedIndex);
        adapter = new ChannelAdapter();
        channelList.setAdapter(adapter);
    }

    @Override
    protected void initData() {
        // The shared AccountManager instance is used directly, not a copy.
        order = AccountManager.getInstance();
        selectedIndex = order.getSelectedIndex();
        supportCoupon = order.getCouponStore().hasCoupons();
    }

    @Override
    protected void setupViews() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBack() {
        // The exit dialog appears only when all five checks hold: the current index is -1, the
        // state is marked, the store is pending, the default channel exists with type 0 or more,
        // and the coupon choice is not -1. Example: a default channel of type -1 makes
        // currentUsable false, so back just finishes.
        boolean beginWithUserSelect = ChannelStore.getCurrentIndex() == -1;

        boolean marked = RechargeState.isMarked();
        boolean pending = ChannelStore.isPending();
        // 当前选择的支付方式可点击
        boolean currentUsable = ChannelStore.getChannels()
                .get(ChannelStore.getDefaultIndex()) != null
                && ChannelStore.getChannels()
                .get(ChannelStore.getDefaultIndex()).getType() >= 0;
        boolean couponChosen = RechargeConfig.getInstance()
                .getCouponChoice() != -1;

        boolean mustHandle = beginWithUserSelect && marked
                && pending && currentUsable && couponChosen;
        if (mustHandle) {
            showExitDialog();
        } else {
            getActivity().finish();
        }
    }

    private void showExitDialog() {
        CommonAlertDialog.AlertBuilder builder = new CommonAlertDialog.AlertBuilder(
                getActivity());
        // The two title rows are joined with a newline, and the 8dp line spacing separates them.
        builder.setCancelable(true)
                .setLineSpacing(ResourceUtils.dpToPx(8.0F))
                .setTitle(
                        ResourceUtils.getString("m4399_rec_pro_dialog_msg_rowa")
                                + "\n"
                                + ResourceUtils
                                .getString("m4399_rec_pro_dialog_msg_rowb"))
                .setCancelButton(
                        ResourceUtils.getString("m4399_rec_ins_close"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing resets the selection to -1, the same value onBack reads
                                // as the starting index, then finishes.
                                ChannelStore.select(-1);
                                dialog.dismiss();
                                getActivity().finish();
                            }
                        })
                .setSureButton(ResourceUtils.getString("m4399_rec_pro_dialog_pay"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Paying selects the default channel, the same one whose type
                                // onBack checked.
                                ChannelStore.select(ChannelStore.getDefaultIndex());
                                getActivity().finish();
                            }
                        });
        builder.create().show();
        // Marked after showing, so dismissing the cancelable dialog still leaves the state marked,
        // which getView also uses to decide whether highlighted rows are hidden.
        RechargeState.mark();
    }

    class ChannelAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Every channel has a row, as rows are indexed by position; getView hides collapsed ones.
            return channels.size();
        }

        @Override
        public Object getItem(int position) {
            return channels.valueAt(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final PayIco channel = channels.valueAt(position);
            // Recycled rows keep their previous styling, so each call below resets visibility,
            // alpha, text color and label for this channel.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        getLayoutId("m4399_rec_channel_item"),
                        null);
            }
            // Example: a highlighted channel after mark() becomes GONE only when the config
            // collapses highlights; otherwise it stays visible.
            boolean hidden = channel.highlighted && RechargeState.isMarked();
            if (hidden) {
                convertView
                        .setVisibility(RechargeConfig.getInstance().isHighlightCollapsed() ? View.GONE
                                : View.VISIBLE);
            } else {
                convertView.setVisibility(View.VISIBLE);
            }

            final ImageView imageView = (ImageView) convertView
                    .findViewById(getViewId("item_image"));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The URL tag marks which channel this view belongs to; the load callback checks it.
            imageView.setTag(channel.icoUrl);
            RechargeEnv.getImageLoader().loadImage(
                    channel.icoUrl,
                    RechargeEnv.getDisplayOptions(), new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                                      Bitmap loadedImage) {
                            // The drawable goes to the imageView captured for this row, unless
                            // the view was recycled for another channel before the load ended.
                            if (loadedImage != null
                                    && TextUtils.equals(imageUri, (String) imageView.getTag())) {
                                BitmapDrawable drawable = new BitmapDrawable(RechargeEnv
                                        .getAppContext().getResources(),
                                        loadedImage);
                                imageView.setImageDrawable(drawable);
                            }
                        }
                    });

            TextView remainMoneyView = (TextView) convertView
                    .findViewById(getViewId("item_remaind_money"));
            TextView textView = (TextView) convertView
                    .findViewById(getViewId("item_text"));
            textView.setText(channel.name);
            TextView labelTextView = (TextView) convertView
                    .findViewById(getViewId("item_label"));
            View arrowView = convertView
                    .findViewById(getViewId("item_arrow"));
            // The label is made visible on every call because the last branch may have hidden it
            // on an earlier use of this view.
            labelTextView.setVisibility(View.VISIBLE);

            // The youbi row is found by a name containing a resource string, not by sdk id.
            if (channel.name.contains(getStringRes("m4399_rec_channel_youbi"))) {
                remainMoneyView.setVisibility(View.VISIBLE);
                // The failure text tells the user a tap retries, which the click handler does for
                // sdk id 0.
                if (youbiBalance.equals("-1")) {
                    remainMoneyView.setText("【加载失败，点击重试】");
                } else {
                    // With balance "12" this gives the prefix, then "12" plus the youbi unit in
                    // orange, then the suffix.
                    remainMoneyView.setText(Html.fromHtml(getStringRes("m4399_rec_remaind_money_pre")
                            + "<font color='#FD9615'>"
                            + youbiBalance
                            + getStringRes("m4399_rec_unit_youbi")
                            + "</font>"
                            + getStringRes("m4399_rec_remaind_money_after")));
                }
            } else
                remainMoneyView.setVisibility(View.GONE);

            /* 此处条件顺序有意义 */
            if (!channel.isAvailable()) {
                // An unavailable channel is drawn faded with a maintenance label. This branch is
                // checked first, so it wins over the unsupported-amount case of type -1.
                arrowView.setAlpha(0.5f);
                imageView.setAlpha(0.5f);
                textView.setAlpha(0.5f);
                textView.setTextColor(getResources().getColor(getColorId("m4399_rec_color_gray_bbbbbb")));
                labelTextView.setText(getStringRes("m4399_rec_in_maintained"));
                labelTextView
                        .setBackgroundResource(getDrawableId("m4399_rec_channel_label_gray_bg"));
            } else if (channel.getType() == -1) {
                arrowView.setAlpha(0.5f);
                imageView.setAlpha(0.5f);
                textView.setAlpha(0.5f);
                textView.setTextColor(getResources().getColor(getColorId("m4399_rec_color_gray_bbbbbb")));
                labelTextView.setText(getStringRes("m4399_rec_unsupport_money_recharge"));
                labelTextView
                        .setBackgroundResource(getDrawableId("m4399_rec_channel_label_gray_bg"));
            } else {
                // Full opacity and the dark color undo any fading left on a recycled view.
                arrowView.setAlpha(1f);
                imageView.setAlpha(1f);
                textView.setAlpha(1f);
                textView.setTextColor(getResources().getColor(getColorId("m4399_rec_color_black_333333")));
                // 以下是一些标签
                if (supportCoupon
                        && channel.getType() == 2) {
                    labelTextView.setText(getStringRes("m4399_rec_unsupport_coupon"));
                    labelTextView
                            .setBackgroundResource(getDrawableId("m4399_rec_channel_label_green_bg"));
                } else if (supportCoupon && channel.getType() == 3) {
                    labelTextView.setText(getStringRes("m4399_rec_transform_coupon"));
                    labelTextView
                            .setBackgroundResource(getDrawableId("m4399_rec_channel_label_green_bg"));
                } else if (!TextUtils.isEmpty(channel.getIntroduction())) {
                    labelTextView.setText(channel.getIntroduction());
                    labelTextView
                            .setBackgroundResource(getDrawableId("m4399_rec_channel_label_bg"));
                } else {
                    labelTextView.setVisibility(View.GONE);
                }
            }
            return convertView;
        }
    }
}
