package cn.m4399.operate.ui.widget.ball;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * 关闭区域: 显示在屏幕底部居中的位置, 小球拖到此区域松手即关闭小球.
 */
public class CloseAreaView extends RelativeLayout {

    private ImageView closeImage;
    private TextView closeText;
    private int areaHeight;
    private int areaWidth;
    private int bottomMargin;
    private WindowManager mWindowManager;
    private BallLayout position;

    public BallLayout getPosition() {
        return position;
    }

    public CloseAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Sizes the close area to the size BallLayout gives it. areaWidth and areaHeight stay 0
        // until attach() runs, and attach() adds the view to the window, so this always sees the
        // measured size.
        LayoutParams layoutParams = new LayoutParams(areaWidth, areaHeight);
        setLayoutParams(layoutParams);
    }

    /**
     * Must run after inflation: the child views are looked up here, and
     * showHighlight()/showNormal() fail on null if this was skipped.
     */
    public void attach(Activity activity) {
        closeImage = (ImageView) findViewById(ResourceUtils.getId("ball_close_img"));
        closeText = (TextView) findViewById(ResourceUtils.getId("ball_close_tv"));
        position = new BallLayout(activity);
        areaWidth = position.getCloseAreaWidth();
        areaHeight = position.getCloseAreaHeight();
        bottomMargin = position.getCloseAreaBottomMargin();
        mWindowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams param =
                position.createLayoutParams(activity.getWindow().getDecorView().getWindowToken());
        // Centres the area horizontally. For example, screen 1080 and area 120 give x = 540 - 60 =
        // 480.
        param.x = (position.getScreenWidth() >> 1) - (areaWidth >> 1);
        // Bottom edge sits bottomMargin above the screen bottom. For example, screen 1920, area
        // 120 and margin 100 give y = 1700.
        param.y = position.getScreenHeight() - areaHeight - bottomMargin;
        mWindowManager.addView(this, param);
    }

    /**
     * Shown while a dragged ball is over the area, so a release there closes the ball.
     */
    public void showHighlight() {
        closeImage.setImageResource(ResourceUtils.getDrawableId("m4399_ope_ball_rubbish_in"));
        closeText.setTextColor(getContext().getResources().getColor(ResourceUtils.getColorId("m4399_ope_ball_tv_in")));
        closeText.setText(ResourceUtils.getString("m4399_ope_pop_close_area_content_in"));
    }

    public void showNormal() {
        closeImage.setImageResource(ResourceUtils.getDrawableId("m4399_ope_ball_rubbish"));
        closeText.setTextColor(getContext().getResources().getColor(ResourceUtils.getColorId(
                "m4399_ope_usercenter_white")));
        closeText.setText(ResourceUtils.getString("m4399_ope_pop_close_area_content"));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public WindowManager getWindowManager() {
        return mWindowManager;
    }

}
