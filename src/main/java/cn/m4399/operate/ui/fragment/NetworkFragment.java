/*
 * Shows a no-network, server-error or proxy-error page, chosen by the "error_type" argument, and
 * swaps in a fallback fragment once the connection is back. onCreateView reads the arguments,
 * wires the navigation bar and the error view, and shows the chosen state. onResume and a tap on
 * the error view both check connectivity; when it is back they call showFallbackFragment, which
 * puts the fragment given to setFallbackFragment into the "container_id" container. The check
 * button opens system settings, so coming back from there runs the onResume check.
 */
package cn.m4399.operate.ui.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.m4399.operate.ui.widget.CommonNavView;
import cn.m4399.operate.ui.widget.NetworkErrorView;
import cn.m4399.recharge.utils.common.AppUtil;
import cn.m4399.recharge.utils.common.ResourceUtils;

import java.util.List;

/**
 * Public Fragment for showing network error tips.
 */
public class NetworkFragment extends Fragment {
    private CommonNavView mNavView = null;
    private String mNavTitle = "";
    private String mNavRightText = "";
    private NetworkErrorView mNetworkErrorView;
    /**
     * Stays true from onCreateView until the first onResume ends, so the resume that follows
     * creation never leaves the page, even when the network is already up.
     */
    private boolean mIsFirstCome = true;
    private int mTipType;
    private int mContainerId;
    private Fragment mFallbackFragment;
    private Toast mToast;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(ResourceUtils.getLayoutId("m4399_ope_network_error"),
                container, false);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing type defaults to 1, which takes the no-network branch of showErrorState.
            // With no arguments at all, mTipType stays 0 and lands there too.
            mTipType = bundle.getInt("error_type", 1);
            mNavTitle = bundle.getString("nav_title") == null ? "" : bundle.getString("nav_title");
            mNavRightText = bundle.getString("nav_right") == null ? ResourceUtils.getString("m4399_ope_close") : bundle.getString("nav_right");
            // Falls back to the "framelayout" id; showFallbackFragment replaces the content of
            // this container.
            mContainerId = bundle.getInt("container_id", ResourceUtils.getId("framelayout"));
        }

        mNavView = (CommonNavView) view.findViewById(ResourceUtils.getId("webview_navigation_bar"));
        mNavView.setLeftText(mNavTitle);
        mNavView.setRightButton(mNavRightText);

        mNavView.setINavListener(new CommonNavView.NavListener() {
            @Override
            public void onLeftClick() {
                // back
                if (getActivity() == null) {
                    return;
                }
                back();
            }

            @Override
            public void onRightClick() {
                // close
                if (getActivity() == null) {
                    return;
                }
                getActivity().finish();
            }
        });

        mNetworkErrorView = (NetworkErrorView) view.findViewById(ResourceUtils.getId("webview_network_error"));
        mNetworkErrorView.setCheckBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNetworkSettings(NetworkFragment.this);
            }
        });
        mNetworkErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // refresh
                onRetryClicked();
            }
        });

        // Built once, so showErrorState, onRetryClicked and onPause all act on the same toast, and
        // onPause can cancel what the others showed.
        mToast = Toast.makeText(getActivity(), ResourceUtils.getString("m4399_ope_please_check_network"), Toast.LENGTH_SHORT);
        showErrorState();

        mIsFirstCome = true;
        return view;
    }

    private void back() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        List<Fragment> list = fm.getFragments();
        // With one fragment left, the activity finishes rather than popping to an empty container.
        // A null entry in the list also finishes it instead of popping.
        if (list.size() == 1) {
            getActivity().finish();
        } else {
            if (list.contains(null)) {
                getActivity().finish();
            } else {
                fm.popBackStack();
            }
        }
    }

    private void showErrorState() {
        // Types 3 and 2 get their own views with no toast. Any other value is treated as no
        // network and also shows the toast.
        if (mTipType == 3) {
            mNetworkErrorView.showProxyError();
        } else if (mTipType == 2) {
            mNetworkErrorView.showServerError();
        } else {
            mNetworkErrorView.showNoNetwork();
            mToast.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Types 2 and 3 never leave the page on resume; only the no-network case reacts to the
        // network coming back.
        if (!mIsFirstCome && AppUtil.isNetworkAvailable(getActivity()) && mTipType != 2 && mTipType != 3) {
            // network is back
            // jump out the failure fragment
            showFallbackFragment();
        }
        mIsFirstCome = false;
    }

    private void showFallbackFragment() {
        if (mFallbackFragment != null) {
            // Does nothing without a fallback. commitAllowingStateLoss lets the swap go ahead even
            // after the activity's state was saved.
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(mContainerId, mFallbackFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    private void onRetryClicked() {
        // A proxy error is simply shown again. For every other type, server errors included, a
        // retry leaves the page as soon as any network is available.
        if (mTipType == 3) {
            mNetworkErrorView.showProxyError();
        } else {
            // refresh
            if (AppUtil.isNetworkAvailable(getActivity())) {
                showFallbackFragment();
            } else {
                mNetworkErrorView.showNoNetwork();
                mToast.show();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mToast != null) {
            mToast.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the reference, so the fallback fragment is not held past this fragment's life.
        mFallbackFragment = null;
    }

    private void openNetworkSettings(Fragment f) {
        // Above API 10 the general settings screen opens; on API 10 and below, the wireless
        // settings screen opens.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            f.startActivity(new Intent(Settings.ACTION_SETTINGS));
        } else {
            f.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        }
    }

    /**
     * Must be called before onResume or a retry tap can leave the page; until then
     * showFallbackFragment does nothing.
     */
    public void setFallbackFragment(Fragment fragment) {
        mFallbackFragment = fragment;
    }
}
