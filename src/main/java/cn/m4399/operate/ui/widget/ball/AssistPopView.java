/*
 * Shows a small bubble window beside the floating ball, added directly to the WindowManager with
 * the host activity's window token. show or showAtAnchor must run first: they take the ball's
 * BallLayout, use the background it resolves, bind the child views, add this view at the layout's
 * pop coordinates and wire the click handlers. The child views are looked up only during that
 * binding, so the title, content and next setters need a prior show call. Clicks and closing are
 * forwarded to an optional PopActionListener.
 */
package cn.m4399.operate.ui.widget.ball;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.ui.widget.ball.state.AssistState;
import cn.m4399.operate.user.Announcement;
import cn.m4399.recharge.utils.common.ResourceUtils;

/***
 * 悬浮球旁的弹窗
 */
public class AssistPopView extends RelativeLayout {
    /**
     * Starts true, so close removes nothing and updatePosition does nothing until a show method
     * has added the view to the window.
     */
    private boolean isClosed = true;

    private Activity mActivity;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams layoutParams;
    private TextView contentView;
    private TextView titleView;
    private TextView nextView;
    private RelativeLayout deleteView;
    private PopActionListener viewClickListener;
    private AssistView assistView;

    /**
     * Taken from the ball on each show; it supplies the pop size, coordinates, background and
     * window parameters.
     */
    private BallLayout position;
    private int backgroundRes;
    private int popWidth;
    private int popHeight;

    public AssistPopView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Applies the size read in attachToWindow; popWidth and popHeight are filled in there just
     * before addView, so they are set by the time the view attaches.
     */
    @Override
    protected void onAttachedToWindow() {
        // 设置PopView宽高
        setLayoutParams(new LayoutParams(popWidth, popHeight));
        super.onAttachedToWindow();
    }

    public boolean isClosed() {
        return isClosed;
    }

    @Override
    public void onWindowSystemUiVisibilityChanged(int visible) {
        super.onWindowSystemUiVisibilityChanged(visible);
    }

    public void show(Activity activity, AssistView assistView) {
        mActivity = activity;
        this.assistView = assistView;
        position = this.assistView.getPosition();
        backgroundRes = position.resolvePopBackground(assistView);
        bindViews();
    }

    /**
     * Like show, but first lets the layout adjust itself for the given ball state, so the pop
     * coordinates read in attachToWindow reflect that state.
     */
    public void showAtAnchor(Activity activity, AssistView assistView, AssistState state) {
        mActivity = activity;
        this.assistView = assistView;
        position = this.assistView.getPosition();

        backgroundRes = position.resolvePopBackground(assistView);
        position.adjustForEvent(state);
        bindViews();
    }

    private void bindViews() {
        isClosed = false;
        contentView = (TextView) findViewById(ResourceUtils.getId("pop_content"));
        titleView = (TextView) findViewById(ResourceUtils.getId("pop_title"));
        nextView = (TextView) findViewById(ResourceUtils.getId("pop_next"));
        deleteView = (RelativeLayout) findViewById(ResourceUtils.getId("pop_del"));
        setBackgroundResource(backgroundRes);

        // The click handlers read viewClickListener only when a click happens, so
        // setViewClickListener may be called before or after showing.
        attachToWindow();
        deleteView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewClickListener != null) {
                    viewClickListener.onDeleteClick();
                }
            }
        });
        nextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewClickListener != null) {
                    viewClickListener.onNextClick();
                }
            }
        });

        contentView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewClickListener != null) {
                    viewClickListener.onContentClick();
                }
            }
        });
    }

    public void setViewClickListener(PopActionListener viewClickListener) {
        this.viewClickListener = viewClickListener;
    }

    private void attachToWindow() {
        popWidth = position.getPopWidth();
        popHeight = position.getPopHeight();
        mWindowManager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        // The window parameters are tied to the activity's window through its decor view's token.
        layoutParams = position.createLayoutParams(mActivity.getWindow().getDecorView()
                .getWindowToken());
        layoutParams.x = position.getPopX();
        layoutParams.y = position.getPopY();
        mWindowManager.addView(this, layoutParams);
    }

    /**
     * Removes the view only while it is open, but calls the listener's onClose on every call, even
     * when the pop was already closed.
     */
    public void close() {
        if (!isClosed) {
            isClosed = true;
            if (mWindowManager != null) {
                mWindowManager.removeViewImmediate(this);
            }
        }
        if (viewClickListener != null) {
            viewClickListener.onClose();
        }
    }

    /**
     * Recomputes the pop coordinates for the new ball state and moves the existing window in
     * place; ignored while closed.
     */
    public void updatePosition(AssistState state) {
        if (!isClosed) {
            position.adjustForEvent(state);
            layoutParams.x = position.getPopX();
            layoutParams.y = position.getPopY();
            mWindowManager.updateViewLayout(this, layoutParams);
        }
    }

    /**
     * The title is shown only when the announcement has one. Content longer than 20 characters is
     * cut to its first 20 plus "...", so a 25-character text keeps 20 characters and gains the
     * ellipsis; then the m4399_ope_pop_click_look string is appended in a fixed font color and the
     * whole is parsed as HTML. The next-account link is hidden in every case.
     */
    public void setCustomContent(Announcement ann) {
        if (!TextUtils.isEmpty(ann.getTitle())) {
            titleView.setVisibility(View.VISIBLE);
            setTitle(ann.getTitle());
        }
        if (!TextUtils.isEmpty(ann.getContent())) {
            final String content = ann.getContent().length() > 20 ? ann.getContent().substring(0, 20) + "..."
                    : ann.getContent();
            Spanned content_spanned = Html.fromHtml(content
                    + "<font color='#ff9515'>"
                    + ResourceUtils.getString("m4399_ope_pop_click_look") + "</font>");
            setContent(content_spanned);
        }
        nextView.setVisibility(View.GONE);
    }

    public void setTitle(String title) {
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
    }

    public void setContent(String content) {
        if (TextUtils.isEmpty(content)) {
            contentView.setVisibility(View.GONE);
        } else {
            contentView.setVisibility(View.VISIBLE);
            contentView.setText(content);
        }
    }

    public void setContent(Spanned content) {
        if (TextUtils.isEmpty(content)) {
            contentView.setVisibility(View.GONE);
        } else {
            contentView.setVisibility(View.VISIBLE);
            contentView.setText(content);
        }
    }

    /**
     * A positive count shows the link with the count formatted into the m4399_ope_pop_next string;
     * zero or a negative count hides it.
     */
    public void setNext(int accountsNum) {
        if (accountsNum > 0) {
            nextView.setVisibility(View.VISIBLE);
            nextView.setText(String.format(ResourceUtils.getString("m4399_ope_pop_next"),
                    accountsNum));
        } else {
            nextView.setVisibility(View.GONE);
        }
    }

    public WindowManager getWindowManager() {
        return mWindowManager;
    }

    public interface PopActionListener {
        void onDeleteClick();

        void onNextClick();

        void onContentClick();

        void onClose();
    }
}
