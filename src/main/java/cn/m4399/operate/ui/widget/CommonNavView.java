/*
 * A navigation bar view that inflates its own bar layout into itself, caches the left area, right
 * area, right button, texts and the logo and back images, and forwards taps on them to one
 * NavListener. The left area reports onLeftClick, while the right area and the right button both
 * report onRightClick, so a listener cannot tell those two apart. Logo mode swaps the back image
 * for the logo and mutes left taps from then on, since no method here clears that flag.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResourceUtils;

public class CommonNavView extends RelativeLayout {
    private LinearLayout layoutLeft;
    private TextView tvLeft;
    private Button btnRight;
    private LinearLayout layoutRight;
    private TextView tvRight;

    private ImageView logoImage;
    private ImageView backImage;

    private NavListener navListener;

    /**
     * Set only by showLogoMode and never reset here; once true, taps on the left area are dropped.
     */
    private boolean leftDisabled = false;

    public CommonNavView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Passing this as the root attaches the inflated bar to this layout, so the returned view
        // is this view and the lookups below search the bar's children.
        View view = LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId("m4399_ope_common_nav_bar"), this);
        layoutLeft = (LinearLayout) view.findViewById(ResourceUtils.getId("nav_left"));
        layoutRight = (LinearLayout) view.findViewById(ResourceUtils.getId("nav_right"));
        tvLeft = (TextView) view.findViewById(ResourceUtils.getId("nav_left_tv"));
        tvRight = (TextView) view.findViewById(ResourceUtils.getId("nav_right_tv"));
        btnRight = (Button) view.findViewById(ResourceUtils.getId("nav_right_btn"));
        logoImage = (ImageView) view.findViewById(ResourceUtils.getId("nav_logo_img"));
        backImage = (ImageView) view.findViewById(ResourceUtils.getId("nav_back_img"));
        bindClickListeners();
    }

    private void bindClickListeners() {
        layoutLeft.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, or in logo mode, the tap is ignored.
                if (null != navListener && !leftDisabled) {
                    navListener.onLeftClick();
                }
            }
        });
        layoutRight.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != navListener) {
                    navListener.onRightClick();
                }
            }
        });
        btnRight.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != navListener) {
                    navListener.onRightClick();
                }
            }
        });
    }


    public void setINavListener(final NavListener iNavListener) {
        this.navListener = iNavListener;
    }

    public void showLogoMode() {
        logoImage.setVisibility(VISIBLE);
        backImage.setVisibility(GONE);
        leftDisabled = true;
    }

    public void setLeftText(final String leftText) {
        tvLeft.setText(leftText);
    }

    public void setRightText(final String rightText) {
        tvRight.setText(rightText);
    }

    /**
     * Replaces the right text area with a real button: the area is hidden and the button shown
     * with the given text, and both still route to onRightClick.
     */
    public void setRightButton(final String rightText) {
        btnRight.setVisibility(VISIBLE);
        btnRight.setText(rightText);
        layoutRight.setVisibility(GONE);
    }

    public interface NavListener {
        void onLeftClick();

        void onRightClick();
    }
}
