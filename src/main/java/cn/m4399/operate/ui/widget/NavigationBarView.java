/*
 * Inflates the navigation bar layout into itself and keeps references to its parts. Only setTitle
 * acts on them here. The fields without an access modifier can be reached by other classes in the
 * same package.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResourceUtils;

public class NavigationBarView extends LinearLayout {

    private ImageView logoView,backView;
    LinearLayout rightGroup = null;
    private LinearLayout leftGroup;
    TextView titleView = null;
    Button backToGameButton = null;

    public NavigationBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
    	LayoutInflater mLayoutInflater=LayoutInflater.from(context);
    	// Because the layout is attached to this view, inflate returns this view, and each lookup
    	// searches its new children.
    	View view = mLayoutInflater.inflate(ResourceUtils.getLayoutId("m4399_ope_view_navigation_bar"), this);
        rightGroup = (LinearLayout) view.findViewById(ResourceUtils.getId("navigation_right_view_group"));
        titleView = (TextView) view.findViewById(ResourceUtils.getId("navigation_title"));
        backToGameButton = (Button) view.findViewById(ResourceUtils.getId("back_to_game"));
        logoView =(ImageView) view.findViewById(ResourceUtils.getId("navigation_logo"));
        backView =(ImageView) view.findViewById(ResourceUtils.getId("navigation_back"));
        leftGroup =(LinearLayout) view.findViewById(ResourceUtils.getId("navigation_left"));
    }
    public void setTitle(String title) {
        // findViewById returns null when the layout lacks the id. In that case setting the title
        // does nothing.
        if (titleView != null) {
            titleView.setText(title);
        }
    }
}
