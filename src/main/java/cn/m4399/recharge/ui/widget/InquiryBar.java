/*
 * Status bar with a small spinning circle, optional prefix and suffix text, and a result text that
 * shares one FrameLayout with the spinner. It starts in the loading state. showRefreshText swaps
 * the spinner for styled text, either a balance or a tappable refresh prompt, and tapping the
 * prompt brings the spinner back and calls the caller's RefreshListener. fetchYoubiBalance sends
 * uid, token and game_union in a BalanceRequest through RequestTask. On success the balance is
 * shown with a trailing ".00" removed, and the caller's callback is told either way.
 */
package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.recharge.control.request.BalanceRequest;
import cn.m4399.recharge.core.RequestTask;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.Convert;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * 查询小球View
 *
 */
public class InquiryBar extends FrameLayout {

    private TextView prefixView;
    private TextView suffixView;
    private TextView refreshView;
    private ImageView loadingIcon;
    private FrameLayout containerLayout;
    private Animation loadingAnim;

    public InquiryBar(Context context) {
        // Each constructor funnels into init, so the bar looks the same whether built in code or
        // inflated from XML.
        super(context);
        init(context);
    }

    public InquiryBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public InquiryBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // 加载左右两个 TextView 布局
        LayoutInflater.from(context).inflate(ResourceUtils.getLayout("m4399_inquiry_bar"), this);

        /** 初始化加载中的小球 */
        loadingIcon = new ImageView(getContext());
        loadingIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // 12 dp square icon, fitted into the FrameLayout.
        loadingIcon.setLayoutParams(new LayoutParams(ResourceUtils.dipToPx(12), ResourceUtils.dipToPx(12)));
        loadingIcon.setImageResource(ResourceUtils.getDrawable("m4399_small_circle"));

        // The inflated layout must contain a FrameLayout with id "content"; both the spinner and
        // the refresh text are added to it and overlap there.
        containerLayout = (FrameLayout) findViewById(ResourceUtils.getId("content"));
        containerLayout.addView(loadingIcon);

        //小球加载动画
        loadingAnim = AnimationUtils.loadAnimation(getContext(), ResourceUtils.getAnim("m4399_rec_loading_anim"));
        // The animation starts at construction, so the bar begins in the loading state.
        loadingIcon.startAnimation(loadingAnim);

        prefixView = (TextView) findViewById(ResourceUtils.getId("content_prefix"));
        suffixView = (TextView) findViewById(ResourceUtils.getId("content_suffix"));

        createRefreshView();
    }

    private void createRefreshView() {
        refreshView = new TextView(getContext());
        refreshView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // Added hidden; showRefreshText makes it visible once there is text.
        refreshView.setVisibility(View.GONE);
        containerLayout.addView(refreshView);
    }

    /**
     * Only the result text is resized, in TextView's default unit, scaled pixels; the prefix and
     * suffix keep their layout sizes.
     */
    public void setTextSize(int size) {
        if (refreshView != null) {
            refreshView.setTextSize(size);
        }

    }

    public interface RefreshListener {

        void onRefresh();
    }

    public interface BalanceCallback {

        /**
         * balance is the raw server string, before any ".00" is stripped.
         */
        void onResult(boolean success, String msg, String balance);
    }

    /**
     * 向服务器查询游币余额
     */
    public void fetchYoubiBalance(String uid, String token, String gameUnion, final BalanceCallback callback) {
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("token", token);
        params.put("game_union", gameUnion);

        RequestTask<String> fetcher = new RequestTask<String>(getContext(),
                new BalanceRequest(params), new RequestTask.Callback<String>() {

            public void handleResult(boolean success, int code, String msg, String data) {
                // Only a successful fetch changes the bar; on failure it keeps whatever state it
                // was in.
                if(success) {
                    setYoubiBalance(data);
                }

                // Called on success and on failure; callback must not be null.
                callback.onResult(success, msg, data);
            }

            @Override
            public void onResult(boolean success, int code, String msg,
                          String data) {
                handleResult(success, code, msg, data);
            }
        });
        // Runs the request with RequestTask's SHOW_DIALOG option and the fetching-balance text.
        fetcher.execute(RequestTask.SHOW_DIALOG, ResourceUtils.getString("m4399_rec_fetching_youbi_balance"));
    }

    public void setYoubiText(String balance) {
        // The balance is passed to Convert.formatSpan with a "%1s" template and both spans, orange
        // and bold.
        SpannableStringBuilder builder = Convert.formatSpan(balance, "%1s"
                , new ForegroundColorSpan(0xffff7f17), new StyleSpan(Typeface.BOLD));

        showRefreshText(builder);
    }

    public void setRefreshText(final RefreshListener listener) {
        String text = ResourceUtils.getString("m4399_rec_inquiry_refresh");
        CharacterStyle[] mCharacterStyles = new CharacterStyle[]{
                new ForegroundColorSpan(0xffff7f17)
        };
        SpannableStringBuilder builder = Convert.formatSpan(text, "%1s", mCharacterStyles);
        // Prefix and suffix are hidden so the refresh prompt stands alone.
        if (prefixView != null) {
            prefixView.setVisibility(View.GONE);
        }
        if (suffixView != null) {
            suffixView.setVisibility(View.GONE);
        }

        showRefreshText(builder);
        // Each call replaces the click handler. The listener must later call setYoubiBalance or
        // setRefreshText, or the spinner keeps turning.
        refreshView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                refreshView.setVisibility(View.GONE);
                loadingIcon.setVisibility(View.VISIBLE);
                loadingIcon.startAnimation(loadingAnim);
                listener.onRefresh();
            }
        });
    }

    private void showRefreshText(SpannableStringBuilder builder) {
        // Stops the spinner before the text takes its place in the same container.
        loadingIcon.clearAnimation();
        loadingIcon.setVisibility(View.GONE);
        if (refreshView != null) {
            // The cast works because refreshView sits in a FrameLayout and LayoutParams here is
            // FrameLayout.LayoutParams. Size, gravity and margins are reset on every call.
            LayoutParams layoutParams = (LayoutParams) refreshView.getLayoutParams();
            layoutParams.width = LayoutParams.WRAP_CONTENT;
            layoutParams.height = LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            layoutParams.setMargins(0, 0, 0, 0);
            refreshView.setLayoutParams(layoutParams);
            refreshView.setVisibility(View.VISIBLE);
            refreshView.setText(builder);
        }
    }

    public void setInquiryPrefix(String text) {
        if (prefixView != null) {
            prefixView.setVisibility(View.VISIBLE);
            prefixView.setText(text);
        }
    }

    public void setInquirySuffix(String text) {
        if (suffixView != null) {
            suffixView.setVisibility(View.VISIBLE);
            suffixView.setText(text);
        }

    }

    public void setYoubiBalance(String balance) {

        // Only strings ending in ".00" change, e.g. "12.00" becomes "12" while "12.50" stays.
        // replace drops every ".00" in the string, not just the last; null passes through
        // untouched.
        if (balance != null && balance.endsWith(".00")) {
            balance = balance.replace(".00", "");
        }

        setYoubiText(balance);
    }
}
