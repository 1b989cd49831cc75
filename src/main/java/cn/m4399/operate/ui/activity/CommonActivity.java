/*
 * Hosts a single fragment chosen by the fragment_type extra. onCreate sets window flags and the
 * theme for that type. Then, unless ActivityGuard reports the page expired, it inflates the layout
 * and places the fragment from FragmentFactory into frag_content. The is_ban_close extra makes the
 * back key and touches outside the decor view do nothing. A hosted component can install an
 * OnBackListener that takes over the back key and ACTION_OUTSIDE touches.
 */
package cn.m4399.operate.ui.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.config.FragmentFactory;
import cn.m4399.operate.util.ActivityGuard;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class CommonActivity extends FragmentActivity {

	/**
	 * Installed through setBackListener. Once set, onKeyDown and onTouchEvent call it instead of
	 * letting the activity close.
	 */
	public interface OnBackListener {
		void onBack();
	}

	private int fragmentType;
	private int contentId;
	private boolean banClose;
	private OnBackListener backListener;

	public void setBackListener(OnBackListener listener) {
		this.backListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The intent must carry extras; with none, args is null and the getInt call throws. A
		// missing type reads as -1.
		Bundle args = getIntent().getExtras();
		fragmentType = args.getInt("fragment_type", -1);

		// let touches outside the window reach onTouchEvent
		if (fragmentType == FragmentFactory.TYPE_CHANNEL_SELECT) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		}

		// Type 4 gets a platform full-screen theme and every other type gets the resource theme.
		// Both are applied before setContentView.
		if (fragmentType == 4) {
			this.setTheme(android.R.style.Theme_Light_NoTitleBar_Fullscreen);
		} else {
			this.setTheme(ResourceUtils.getStyleId("m4399ActivityTheme"));
		}

		// An expired page returns before any layout or fragment is set, leaving the activity
		// empty.
		if (ActivityGuard.checkPageExpired(this)) {
			return;
		}

		setRequestedOrientation(OperateCenter.getInstance().getConfig()
				.getOrientation());

		contentId = ResourceUtils.getViewId("frag_content");
		setContentView(ResourceUtils.getLayoutId("m4399_ope_common_activity"));
		banClose = args.getBoolean("is_ban_close", false);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment fragment = FragmentFactory.createFragment(fragmentType, args);
		// Uses replace rather than add, so a recreated activity swaps out whatever fragment was
		// restored into the container.
		ft.replace(contentId, fragment);
		ft.commitAllowingStateLoss();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is checked in order: banClose swallows it, then a listener handles it, and only
		// otherwise does the default handling run. The first two cases return true.
		if (banClose && keyCode == KeyEvent.KEYCODE_BACK)
			return true;
		else if (this.backListener != null && keyCode == KeyEvent.KEYCODE_BACK) {
			backListener.onBack();
		} else
			return super.onKeyDown(keyCode, event);
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		Rect frame = new Rect();
		getWindow().getDecorView().getHitRect(frame);
		// While banClose is set, events whose coordinates fall outside the decor view's hit
		// rectangle are consumed here and never dispatched.
		if (banClose)
			return frame.contains((int) ev.getX(), (int) ev.getY()) ? super
					.dispatchTouchEvent(ev) : true;
		return super.dispatchTouchEvent(ev);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// ACTION_OUTSIDE only arrives when FLAG_WATCH_OUTSIDE_TOUCH is set, which onCreate does
		// only for the channel-select type. Without a listener the event goes to the default
		// handler.
		if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
			if (backListener != null) {
				backListener.onBack();
				return true;
			}
		}
		return super.onTouchEvent(event);
	}
}
