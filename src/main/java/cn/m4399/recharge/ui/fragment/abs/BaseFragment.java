/*
 * Provides the shared base for payment pages built as support-library fragments: it picks up a
 * host on attach, loads data on create, and wires common clicks once views exist. onAttach swaps
 * the no-op default host for the activity when it implements FragmentHost, so getFragmentType and
 * other host calls reach the activity; otherwise they get the stub's answers (type 0, not paying).
 * onCreate then calls the subclass's initData, and onActivityCreated calls bindClicks only when a
 * subclass has set rootView, which findView reads. Static helpers turn resource names into ids
 * through ResourceUtils, and the dialog helpers wrap an inflated layout in a BaseDialog.
 */
package cn.m4399.recharge.ui.fragment.abs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.common.control.BaseDialog;
import cn.m4399.recharge.model.AccountManager;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.ui.widget.RechargeNavBarView;
import cn.m4399.recharge.utils.common.Convert;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * 各支付方式 Fragment 基类，定义了所有 Fragment 的通用功能和样式。
 *
 */
public abstract class BaseFragment extends Fragment {
    /**
     * Set by subclasses when they inflate their layout; findView dereferences it, and while it is
     * null onActivityCreated binds no clicks.
     */
    protected View rootView;
    /**
     * Assigned by subclasses, for example in TypeFragment.setupNavBar.
     */
    protected RechargeNavBarView navBar;
    // 当前订单
    protected AccountManager order;

    // 宿主，未绑定时使用空实现
    protected FragmentHost host = new FragmentHost() {
        // Type 0 is what getFragmentType returns until a FragmentHost activity is attached.
        @Override
        public int getType() {
            return 0;
        }

        @Override
        public void onPayFailure(int type) {
        }

        @Override
        public void onPaySuccess(int type) {
        }

        @Override
        public void onSwitch(BaseFragment oldFrg, int type) {
        }

        @Override
        public void onPayResult(BaseFragment oldFrg, int type) {
        }

        @Override
        public boolean isPaying() {
            return false;
        }

        @Override
        public void onChannelChanged(int type) {
        }

        @Override
        public void showFragment(BaseFragment fragment, int type) {
        }

        @Override
        public void switchFragment(BaseFragment fragment, int type) {
        }

        @Override
        public void replaceFragment(BaseFragment fragment, int type) {
        }

        @Override
        public void dispatchChannel(int type) {
        }

        @Override
        public boolean shouldAutoSelect() {
            return false;
        }
    };
    /**
     * Zero means no pay click has been accepted yet; otherwise it holds the time of the last
     * accepted click in epoch milliseconds.
     */
    protected long lastPayClickTime = 0;

    /**
     * 支付 Fragment 宿主，控制 Fragment 的切换
     */
    public interface FragmentHost {
        void onSwitch(BaseFragment oldFrg, int type);

        void onPayResult(BaseFragment oldFrg, int type);

        void onPayFailure(int type);

        void onPaySuccess(int type);

        /**
         * 是否有某种方式正在交易。
         * @return true/false
         */
        boolean isPaying();

        /**
         * Source of getFragmentType, which subclasses use as the key for their order and pay
         * implementation.
         */
        int getType();

        /**
         * 当前页面换了支付渠道（如多卡页面选了另一种卡）。
         */
        void onChannelChanged(int type);

        /**
         * 在当前页面之上展示新页面，返回键可回到当前页面。
         */
        void showFragment(BaseFragment fragment, int type);

        /**
         * 以新页面替换当前页面。
         */
        void switchFragment(BaseFragment fragment, int type);

        /**
         * 以支付流程的页面替换当前页面。
         */
        void replaceFragment(BaseFragment fragment, int type);

        /**
         * 交给宿主打开该渠道自己的支付页面。
         */
        void dispatchChannel(int type);

        /**
         * 主页面是否自动选择优惠券和默认渠道。
         */
        boolean shouldAutoSelect();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after onAttach in the fragment lifecycle, so getFragmentType called inside initData
        // already sees the attached activity's type.
        initData();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // An activity that is not a FragmentHost keeps the no-op host, so host calls do not meet a
        // null host.
        if (activity instanceof FragmentHost) {
            host = (FragmentHost) activity;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Clicks are bound here rather than in onCreate because the views only exist once the
        // layout has been created; an expired page has none.
        if (rootView != null) {
            bindClicks();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 绑定事件监听器，即当所有的布局文件已经加载后才能够“找出”某个元素进而进行一些“
     * 操作”，比如设置可点击、以及绑定事件。
     */
    protected void bindClicks() {
        // Both views are optional; the null checks let a layout leave out the cancel area or the
        // hotline.
        LinearLayout cancel = ((LinearLayout) findView("sdk_cancel"));
        if (cancel != null) {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishActivity();
                }
            });
        }

        TextView hotline = (TextView) findView("sdk_telephone");
        if (hotline != null) {
            hotline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The number offered in the dialog is whatever text the view shows, so the
                    // text set by showHotline is what gets dialed.
                    String phone = ((TextView) v).getText().toString();
                    showCallDialog(phone);
                }
            });
        }
    }

    /**
     * Final so every subclass reports the host's type rather than its own.
     */
    public final int getFragmentType() {
        return this.host.getType();
    }

    /**
     * 弹窗提示电话 .
     *
     * @param phoneNum 目标电话号码
     */
    protected void showCallDialog(final String phoneNum) {
        // Inflated without a parent because the dialog, not this fragment's layout, holds the
        // view.
        ViewGroup dialogContent = (ViewGroup) LayoutInflater.from(getActivity())
                .inflate(ResourceUtils.getLayoutId("m4399_rec_dialog_ask_phone"), null);

        BaseDialog.Builder builder = new BaseDialog.Builder(getActivity());
        builder.setContentView(dialogContent)
                .setNegativeButton(getStringRes("m4399_rec_call_cancel"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(getStringRes("m4399_rec_call_ok"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Starts the call first, then closes the dialog.
                        dialCall(phoneNum);
                        dialog.dismiss();

                    }
                });

        builder.create().show();
    }

    /**
     * 判断当前订单的商品名称是否存在。
     *
     * @return true如果存在。
     */
    protected boolean hasSubject() {
        // Reads the AccountManager singleton, the same object TypeFragment keeps in order;
        // refreshSubject and setSubject use this to choose between the stored subject and one
        // built from count and currency.
        return !Convert.isEmpty(AccountManager.getInstance().getSubject());
    }

    /**
     * 拨出
     *
     * @param phoneNum 目标电话号码
     */
    private void dialCall(final String phoneNum) {
        // For a number such as 12345 this gives the URI tel:12345; ACTION_CALL places the call
        // without opening the dialer, which Android allows only with the CALL_PHONE permission.
        Uri uri = Uri.parse("tel:" + phoneNum);
        Intent it = new Intent(Intent.ACTION_CALL, uri);
        it.setData(uri);
        startActivity(it);
    }

    /**
     * 弹窗展示充值说明。
     */
    protected void showInstruction(String title, String content) {
        ViewGroup dialogContent = (ViewGroup) LayoutInflater.from(getActivity())
                .inflate(ResourceUtils.getLayoutId("m4399_rec_dialog_instruction"), null);
        // Looked up in the dialog's view, not rootView, which is why findView is not used here.
        TextView payTxt = (TextView) dialogContent.findViewById(getViewId("instruction"));

        if (payTxt != null) {
            // Convert.formatText turns the raw content into the displayed text; if the layout has
            // no such view the dialog still opens, with only the title and close button.
            payTxt.setText(Convert.formatText(content));
        }

        BaseDialog.Builder builder = new BaseDialog.Builder(getActivity());
        builder.setContentView(dialogContent)
                .setTitle(title)
                .setNegativeButton(getStringRes("m4399_rec_ins_close"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

        builder.create().show();
    }

    /**
     * 关闭支付页面。
     */
    public void finishActivity() {
        // Finishes the whole host activity, not just this page, so every fragment it holds goes
        // too.
        getActivity().finish();
    }

    /**
     * 检查按钮点击频度，防止高频点击
     *
     * @return 点击频度是否合理
     */
    protected boolean checkPayThrottle() {
        // The first click (mark 0) and any click more than 2500 ms after the last accepted one
        // pass and move the mark. Example: accepted at 10000, a click at 11000 has gap 1000, so it
        // shows the toast and returns false without moving the mark; a click at 12600 has gap 2600
        // and passes.
        long currentTime = System.currentTimeMillis();
        if (lastPayClickTime == 0) {
            lastPayClickTime = currentTime;
        } else if ((currentTime - lastPayClickTime) > 2500) {
            lastPayClickTime = currentTime;
        } else {
            Toast.makeText(getActivity(),
                    getStringRes("m4399_rec_too_frequent_pay"),
                    Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Get the resource id by name and type.
     *
     * @param name The resource name.
     * @param type The resource type,like drawable, layout, id ...etc.
     * @return The resource id.
     */
    public static int getResourceId(String name, String type) {
        // Every typed helper below funnels into this one, differing only in the type string.
        return ResourceUtils.getResourceId(name, type);
    }

    public static int getStringId(String name) {
        return getResourceId(name, "string");
    }

    /**
     * Returns the resolved string itself, not an id.
     */
    public static String getStringRes(String name) {
        return ResourceUtils.getStringRes(name);
    }

    public static int getLayoutId(String name) {
        return getResourceId(name, "layout");
    }

    public static int getDrawableId(String name) {
        return getResourceId(name, "drawable");
    }

    public static int getViewId(String name) {
        return getResourceId(name, "id");
    }

    public static int getColorId(String name) {
        return getResourceId(name, "color");
    }

    public static int getStyleId(String name) {
        return getResourceId(name, "style");
    }

    /**
     * Find view by identity name.
     *
     * @param identity the unique identity of a view.
     * @return the view or null while it can't be found.
     */
    protected View findView(String identity) {
        // Requires rootView to be set; the name is resolved to an id on each call.
        return rootView.findViewById(getViewId(identity));
    }

    /**
     * 获取支付状态码的描述
     *
     * @param code 支付状态码
     * @return 对应的支付状态描述
     */
    protected String describeResult(int code) {
        // Delegates to PayResult so every page words a status code the same way.
        return PayResult.describe(code);
    }

    /**
     * 预设需要显示的数据等。
     */
    protected abstract void setupViews();

    /**
     * 初始化数据。
     */
    protected abstract void initData();
}
