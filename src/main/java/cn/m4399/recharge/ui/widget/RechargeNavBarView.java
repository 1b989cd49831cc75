package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import cn.m4399.operate.ui.widget.CommonNavView;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * 充值页面导航栏：左侧返回区域和标题，右侧文字按钮，点击转给一个 NavBarListener。
 */
public class RechargeNavBarView extends CommonNavView {

    public RechargeNavBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This takes a NavBarListener, not a View listener. The left area maps to onBackClick, and a
     * null listener throws on the first click.
     */
    public void setOnClickListener(final NavBarListener listener) {
        setINavListener(new NavListener() {
            @Override
            public void onLeftClick() {
                listener.onBackClick();
            }

            @Override
            public void onRightClick() {
                listener.onRightClick();
            }
        });
    }

    /**
     * The right side shows as a button carrying the text.
     */
    public void setRightText(String rightText) {
        setRightButton(rightText);
    }

    /**
     * Shows or hides the logo at the left of the title.
     */
    public void setLeftVisible(boolean visible) {
        show("nav_logo_img", visible);
    }

    /**
     * Shows or hides the back arrow; the left area still reports onBackClick.
     */
    public void setBackVisible(boolean visible) {
        show("nav_back_img", visible);
    }

    /**
     * nav_right is always hidden here, so it and the button never both show after this call.
     */
    public void showRightButton(boolean show) {
        show("nav_right_btn", show);
        show("nav_right", false);
    }

    private void show(String id, boolean visible) {
        // An id missing from the layout gives null from findViewById, so this line throws.
        findViewById(ResourceUtils.getId(id)).setVisibility(visible ? VISIBLE : GONE);
    }

    public interface NavBarListener {
        void onBackClick();

        void onRightClick();
    }
}
