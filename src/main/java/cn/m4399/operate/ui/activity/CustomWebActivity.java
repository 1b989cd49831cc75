/*
 * Shows a web page in a CustomWebFragment placed inside a LinearLayout built in code. The title
 * and URL come from intent extras, with a resource string as the default title. The activity
 * finishes either when the fragment reports its web view closed or when the page calls the
 * CommitComplaintsSuccess JavaScript object. The back key is forwarded to the fragment's
 * goBackOrClose.
 */
package cn.m4399.operate.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.control.accountcenter.ComplaintsJSHandler;
import cn.m4399.operate.control.accountcenter.ComplaintsListener;
import cn.m4399.operate.util.ActivityGuard;
import cn.m4399.operate.ui.fragment.CustomWebFragment;
import cn.m4399.operate.ui.fragment.WebFragmentCallback;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class CustomWebActivity extends FragmentActivity {
	private String title = null;
	private String url;
	/**
	 * The same id is given to the layout and to the fragment as its container, so the add
	 * transaction finds the view. Changing one without the other breaks the add.
	 */
	private int layoutId = 0x43990001;
	CustomWebFragment webFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The soft-input mode and title are set before super.onCreate. ActivityGuard may still
		// return afterwards, leaving no content set.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		Intent intent = getIntent(); // 获取传入的参数
		title = intent.getStringExtra("custom.web.title");
		super.onCreate(savedInstanceState);
		if (ActivityGuard.checkPageExpired(this)) {
			return;
		}
		setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
		LinearLayout layout = new LinearLayout(this);
		layout.setId(layoutId);
		layout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		setContentView(layout);
		webFragment = new CustomWebFragment();
		webFragment.setContainerId(layoutId);
		if (this.title != null) {
			webFragment.setTitle(this.title);
		} else {
			webFragment.setTitle(ResourceUtils.getString("m4399_ope_game_store"));
		}

		// A page calling the object under this name triggers onCommitSuccess, which finishes the
		// activity.
		ComplaintsJSHandler complaintsJSHandler = new ComplaintsJSHandler();
		webFragment.addJavascriptInterface(complaintsJSHandler,
				"CommitComplaintsSuccess");
		complaintsJSHandler.setListener(new ComplaintsListener() {
			@Override
			public void onCommitSuccess() {
				finish();
			}
		});

		url = intent.getStringExtra("custom.web.url");
		Logger.debug("title: %s, url: %s", title, url);
		webFragment.setUrl(url);
		webFragment.setCustomWebClient(new WebFragmentCallback() {
			@Override
			public void onCloseWebView(CustomWebFragment fragment) {
				super.onCloseWebView(fragment);
				finish();
			}
		});
		webFragment.enableBackButton();
		getSupportFragmentManager().beginTransaction().add(layoutId, webFragment)
				.commitAllowingStateLoss();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// super is never called and false is returned for every key, so back only reaches
		// goBackOrClose. This method does nothing when webFragment is null, as after an
		// expired-page return.
		if (keyCode == KeyEvent.KEYCODE_BACK && webFragment != null) {
			webFragment.goBackOrClose();
		}
		return false;
	}

	@Override
	public void finish() {
		super.finish();
	}
}
