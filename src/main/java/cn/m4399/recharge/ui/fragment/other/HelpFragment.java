/*
 * Shows a static help page with three parts: a nav bar, a phone view and a six-row list. The nav
 * bar's right button swaps in the order history page. The phone view opens the dialer with the
 * hotline from a string resource, and each list row takes its title and text from fixed string
 * resources. onCreateView inflates the layout, then setupViews finds the views and sets the
 * adapter, then bindPhoneClick attaches the dial listener. That order is required because
 * bindPhoneClick uses phoneView, which setupViews assigns.
 */
package cn.m4399.recharge.ui.fragment.other;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.util.ActivityGuard;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.widget.RechargeNavBarView;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * 帮助页面
 */
public class HelpFragment extends BaseFragment {

    /**
     * Assigned in setupViews and stays null until then, so anything that uses it must run after
     * setupViews.
     */
    private TextView phoneView;
    private ListView helpList;

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // When ActivityGuard judges the page expired, the superclass view is returned and no
        // layout, views or listeners are set up.
        if (ActivityGuard.checkPageExpired(getActivity())) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        rootView = inflater.inflate(getLayoutId("m4399_rec_help_layout"),
                container, false);

        // Must come before bindPhoneClick, which would otherwise call setOnClickListener on a null
        // phoneView.
        setupViews();
        bindPhoneClick();

        return rootView;
    }

    private void bindPhoneClick() {
        phoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_DIAL only fills the dialer with the number from the hotline string
                // resource; the user still places the call.
                Intent intent = new Intent(Intent.ACTION_DIAL,
                        Uri.parse("tel:"
                                + getStringRes("m4399_rec_hotline_4399")));
                // FLAG_ACTIVITY_NEW_TASK starts the dialer in its own task rather than on top of
                // this activity's stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

    }

    /**
     * The help content is all static resources, so there is no data to prepare here.
     */
    @Override
    protected void initData() {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void setupViews() {
        // The nav bar is set up first; it only needs rootView, which onCreateView has already
        // inflated.
        initNavBar();
        phoneView = (TextView) rootView.findViewById(ResourceUtils
                .getViewId("client_phone"));
        // 客户端的帮助列表
        helpList = (ListView) rootView
                .findViewById(ResourceUtils.getViewId("lv"));
        // A fresh adapter is attached each time setupViews runs; it holds no state of its own.
        helpList.setAdapter(new HelpItemAdapter());
    }

    private void initNavBar() {
        navBar = (RechargeNavBarView) rootView.findViewById(ResourceUtils
                .getViewId("nav"));
        navBar.setLeftText(ResourceUtils.getStringRes("m4399_rec_help_title"));
        navBar.setRightText(ResourceUtils.getStringRes("m4399_rec_my_order"));
        // The back arrow is hidden, but onBackClick is still wired to the activity's back
        // handling.
        navBar.setBackVisible(false);
        navBar.setOnClickListener(new RechargeNavBarView.NavBarListener() {

            @Override
            public void onBackClick() {
                getActivity().onBackPressed();
            }

            @Override
            public void onRightClick() {
                FragmentManager fm = getActivity()
                        .getSupportFragmentManager();
                // A new HistoryRecordFragment replaces whatever sits in frag_content; adding it to
                // the back stack under its class name lets back return to this help page.
                HistoryRecordFragment historyRec = new HistoryRecordFragment();
                FragmentTransaction trans = fm.beginTransaction();
                trans.replace(ResourceUtils.getViewId("frag_content"),
                        historyRec);
                trans.addToBackStack(historyRec.getClass().getName());
                // commitAllowingStateLoss lets the commit go through even after the activity state
                // was saved, accepting that the change may be lost if the activity is restored.
                trans.commitAllowingStateLoss();
            }

        });
    }

    /**
     * 帮助列表的适配器
     */
    class HelpItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Fixed count of six rows, matching cases 0 to 5 in getView; a larger count without
            // new cases leaves extra rows showing the item layout's default texts.
            return 6;
        }

        @Override
        public Object getItem(int position) {
            // The position itself, boxed, serves as the item; getItemId below gives 0 for every
            // row.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is never reused; inflating with
            // a null parent applies no parent layout parameters to the row root.
            View itemView = LayoutInflater.from(getActivity()).inflate(
                    ResourceUtils.getLayoutId("m4399_rec_help_item"), null);

            TextView title = (TextView) itemView.findViewById(ResourceUtils
                    .getViewId("title"));
            TextView content = (TextView) itemView.findViewById(ResourceUtils
                    .getViewId("content"));
            // Each position maps to one pair of title and content string keys; the default branch
            // leaves the row unfilled and is not reached while getCount is 6.
            switch (position) {
                case 0:
                    title.setText(ResourceUtils
                            .getStringRes("m4399_rec_one_card_pass"));
                    content.setText(ResourceUtils
                            .getStringRes("m4399_rec_one_card_pass_content"));
                    break;
                case 1:
                    title.setText(ResourceUtils
                            .getStringRes("m4399_rec_yidong_recharge"));
                    content.setText(ResourceUtils
                            .getStringRes("m4399_rec_yidong_recharge_content"));
                    break;
                case 2:
                    title.setText(ResourceUtils
                            .getStringRes("m4399_rec_liantong_recharge"));
                    content.setText(ResourceUtils
                            .getStringRes("m4399_rec_liantong_recharge_content"));
                    break;
                case 3:
                    title.setText(ResourceUtils
                            .getStringRes("m4399_rec_dianxin_recharge"));
                    content.setText(ResourceUtils
                            .getStringRes("m4399_rec_dianxin_recharge_content"));
                    break;
                case 4:
                    title.setText(ResourceUtils
                            .getStringRes("m4399_rec_junka_recharge"));
                    content.setText(ResourceUtils
                            .getStringRes("m4399_rec_junka_recharge_content"));
                    break;
                case 5:
                    title.setText(ResourceUtils
                            .getStringRes("m4399_rec_youbi_recahrge"));
                    content.setText(ResourceUtils
                            .getStringRes("m4399_rec_youbi_recahrge_content"));
                    break;

                default:
                    break;
            }
            return itemView;

        }

    }
    // end HelpItemAdapter

}
