/*
 * A dialog base that builds its whole body from a DialogConfig: setConfig or
 * setConfigWithListeners inflates the common dialog layout, fills the title, scrolling message and
 * optional icon, then shows zero, one or two buttons and binds them to the left and right
 * listeners. Those three steps must run in that order because the header and button lookups search
 * the freshly inflated content view. Subclasses reach the cached views and listeners through the
 * protected fields once a config has been applied.
 */
package cn.m4399.operate.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * dialog基类
 */
public class DialogCommon extends Dialog {
    protected TextView tvMessage;//显示信息
    protected TextView mTvTitle;
    protected Button btnLeft;//左边的按钮
    protected Button btnRight;//右边的按钮
    protected DialogConfig config;
    protected ImageView logoView;
    protected Context mContext;
    protected View contentView;
    protected RightClickListener rightListener;

    public interface RightClickListener {
        void onRightClick();
    }

    protected DialogCommon.LeftClickListener leftListener;
    private RelativeLayout titleContainer;

    public interface LeftClickListener {
        void onLeftClick();
    }

    public static class DialogConfig {
        public String title;
        public String message;
        public String[] buttons;
        public int iconRes;
        /**
         * Not read in this class; subclasses such as the loading dialog use it to decide whether
         * the dialog can be cancelled.
         */
        public boolean dismissible = true;
    }

    /**
     * Listeners must be set before this call when the config has one button, because setupButtons
     * picks the left or right button by which listener is non-null at that moment.
     */
    public void setConfig(DialogConfig config) {
        this.config = config;
        inflateContent();//填充内容
        populateHeader();
        setupButtons();//设置按钮
    }

    public void setConfigWithListeners(DialogConfig config,
            DialogCommon.RightClickListener right, DialogCommon.LeftClickListener left) {
        this.config = config;
        this.rightListener = right;
        this.leftListener = left;
        inflateContent();//填充内容
        populateHeader();
        setupButtons();//设置按钮
    }

    public void setRightListener(RightClickListener right) {
        rightListener = right;
    }

    public void setLeftListener(DialogCommon.LeftClickListener left) {
        leftListener = left;
    }

    private void populateHeader() {
        titleContainer = (RelativeLayout) contentView.findViewById(ResourceUtils.getId("dialog_title_container"));//标题栏
        tvMessage = (TextView) contentView.findViewById(ResourceUtils.getId("tv_dialog_msg"));//显示信息
        // Lets a message longer than the text view scroll inside it.
        tvMessage.setMovementMethod(ScrollingMovementMethod.getInstance());
        mTvTitle = (TextView) titleContainer.findViewById(ResourceUtils.getId("tv_dialog_title"));
        logoView = (ImageView) titleContainer.findViewById(ResourceUtils.getId("iv_dialog_title_logo"));
        tvMessage.setText(config.message);
        mTvTitle.setText(config.title);
        if (config.iconRes == 0) {
            logoView.setVisibility(View.GONE);
        } else {
            logoView.setVisibility(View.VISIBLE);
            logoView.setImageResource(config.iconRes);
        }
    }

    protected void setupButtons() {
        // buttons must be non-null, since its length is read before anything else; a count above
        // two matches no case and leaves both buttons as the layout has them.
        int btns = config.buttons.length;
        btnLeft = (Button) contentView.findViewById(ResourceUtils.getId("btn_dialog_left"));
        btnRight = (Button) contentView.findViewById(ResourceUtils.getId("btn_dialog_right"));
        switch (btns) {
            case 0:
                btnLeft.setVisibility(View.GONE);
                btnRight.setVisibility(View.GONE);
                break;
            case 1:
                // With one label the left listener wins: if both listeners are set, only the left
                // button is shown; if neither is set, no text or click handler is applied.
                if (leftListener != null) {
                    btnRight.setVisibility(View.GONE);
                    btnLeft.setText(config.buttons[0]);
                    bindLeftClick();
                } else if (rightListener != null) {
                    btnLeft.setVisibility(View.GONE);
                    btnRight.setText(config.buttons[0]);
                    bindRightClick();
                }
                break;

            case 2:
                btnLeft.setVisibility(View.VISIBLE);
                btnRight.setVisibility(View.VISIBLE);
                btnLeft.setText(config.buttons[0]);
                btnRight.setText(config.buttons[1]);
                bindRightClick();
                bindLeftClick();
                break;
        }
    }

    private void bindLeftClick() {
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener field is read when the tap happens, so setLeftListener after setup
                // changes which object receives it.
                leftListener.onLeftClick();
            }
        });
    }

    private void bindRightClick() {
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rightListener.onRightClick();
            }
        });
    }

    public DialogCommon(Context context) {
        super(context, ResourceUtils.getStyleId("m4399DialogStyle"));
        // Must run before any content is added to the window, which holds because content is only
        // set later by setConfig.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContext = context;
    }

    /**
     * Layout-id content is ignored; the body is set only through the View overload that
     * inflateContent calls.
     */
    @Override
    public void setContentView(int layoutResID) {
    }

    private void inflateContent() {
        contentView = LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutId("m4399_ope_dialog_common"), null);
        setContentView(contentView);
    }
}
