/*
 * Builds the personal settings list: profile, phone binding, ID binding, password change and
 * logout items, plus a product/test environment switch. onCreateView finds the views, registers
 * itself as the result callback of the hosting UserCenterActivity, and creates an
 * AccountCenterNavigator that the click handlers use to open the target pages. initItems reads the
 * current user from SdkContext and sets each item's title and state. refreshPhoneItem and
 * refreshIdItem set the hasBoundPhone and idBindLocked flags that the click handlers check.
 * onResult locks the ID item once the stored ID state is neither 0 nor 4, then revalidates the
 * user.
 */
package cn.m4399.operate.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.m4399.operate.User;
import cn.m4399.operate.user.UserInfo;
import cn.m4399.operate.config.ApiUrls;
import cn.m4399.operate.config.FragmentFactory;
import cn.m4399.operate.config.SdkContext;
import cn.m4399.operate.config.StatisticsReporter;
import cn.m4399.operate.control.accountcenter.ReValidateController;
import cn.m4399.operate.control.accountcenter.AccountCenterNavigator;
import cn.m4399.operate.util.ActivityGuard;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.operate.ui.activity.CommonActivity;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.widget.CommonNavView;
import cn.m4399.operate.ui.widget.UserCenterItemView;
import cn.m4399.recharge.utils.common.AppUtil;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * Fragment of personal setting.
 */
public class PersonalSettingFragment extends Fragment implements UserCenterActivity.ResultCallback {
    private UserCenterItemView infoItem;
    private UserCenterItemView bindPhoneItem;
    private UserCenterItemView bindIdItem;
    private UserCenterItemView changePwdItem;
    private UserCenterItemView logoutItem;
    private CommonNavView navView;
    /**
     * Opens the perfect-info, bind-phone, change-password and logout flows on behalf of this
     * fragment.
     */
    private AccountCenterNavigator settingController;
    private boolean hasBoundPhone;
    private boolean idBindLocked;
    /**
     * Read in initItems; the refresh methods use this reference, while onResult reads SdkContext
     * again.
     */
    private UserInfo currentUser;
    private RadioGroup environGroup;
    private RadioButton productRadio;
    private RadioButton testRadio;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(ResourceUtils.getLayoutId("m4399_ope_personal_setting"),
                container, false);
        infoItem = (UserCenterItemView) view.findViewById(ResourceUtils.getId("personal_info"));
        bindPhoneItem = (UserCenterItemView) view.findViewById(ResourceUtils.getId("personal_bind_phone"));
        bindIdItem = (UserCenterItemView) view.findViewById(ResourceUtils.getId("personal_bind_id"));
        changePwdItem = (UserCenterItemView) view.findViewById(ResourceUtils.getId("personal_pwd"));
        logoutItem = (UserCenterItemView) view.findViewById(ResourceUtils.getId("personal_logout"));
        navView = (CommonNavView) view.findViewById(ResourceUtils.getId("personal_nav"));
        navView.setLeftText(ResourceUtils.getString("m4399_ope_usercenter_nav_title"));
        navView.setRightButton(ResourceUtils.getString("m4399_ope_usercenter_back_to_game"));

        navView.setINavListener(new CommonNavView.NavListener() {

            @Override
            public void onLeftClick() {
                // The left button only pops the back stack; only the right button finishes the
                // activity.
                FragmentManager fm = getActivity().getSupportFragmentManager();
                fm.popBackStack();
            }

            @Override
            public void onRightClick() {
                if (getActivity() == null) {
                    return;
                }
                getActivity().finish();
            }
        });
        ((UserCenterActivity) getActivity()).setResultCallback(this);
        settingController = new AccountCenterNavigator(PersonalSettingFragment.this);

        initItems();
        bindClickListeners();
        initEnvironSwitch(view);
        return view;
    }

    /**
     * Switch between product and test environment.
     */
    private void initEnvironSwitch(View view) {
        environGroup = (RadioGroup) view.findViewById(ResourceUtils.getId("environ_switch"));
        productRadio = (RadioButton) view.findViewById(ResourceUtils.getId("product_radio"));
        testRadio = (RadioButton) view.findViewById(ResourceUtils.getId("test_radio"));
        // The radio state mirrors ApiUrls.debugMode and is set before the listener is attached, so
        // this first check causes no environment change and no toast.
        if (ApiUrls.debugMode) {
            testRadio.setChecked(true);
            productRadio.setChecked(false);
        } else {
            testRadio.setChecked(false);
            productRadio.setChecked(true);
        }
        environGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == ResourceUtils.getId("product_radio")) {
                    // Each change is stored through AppUtil.setTestEnvironment; debugMode is not
                    // changed here, and the toast after every change asks for a game restart.
                    AppUtil.setTestEnvironment(getActivity(), false);
                } else if (checkedId == ResourceUtils.getId("test_radio")) {
                    AppUtil.setTestEnvironment(getActivity(), true);
                }
                ToastUtil.show(getActivity(), "重启游戏才生效~");
            }
        });
    }

    private void initItems() {
        currentUser = SdkContext.getInstance().getUserInfo();
        infoItem.setTitle(ResourceUtils.getString("m4399_ope_perfect_info_title"));
        bindPhoneItem.setTitle(ResourceUtils.getString("m4399_ope_usercenter_action_bind_phone"));
        bindIdItem.setTitle(ResourceUtils.getString("m4399_ope_setting_id_bind"));
        changePwdItem.setTitle(ResourceUtils.getString("m4399_ope_usercenter_action_change_pwd"));
        logoutItem.setTitle(ResourceUtils.getString("m4399_ope_usercenter_action_logout"));
        // The profile item is made visible only for a nonzero VIP state; otherwise it keeps the
        // visibility the layout gives it.
        if(currentUser.getVipState() != 0){
            infoItem.setVisibility(View.VISIBLE);
        }
        refreshPhoneItem();
        refreshIdItem();

    }

    public void refreshPhoneItem() {
        // An empty bound phone shows the no-bind text in one color; otherwise the number itself
        // shows in the right-content color. The flag decides what a tap on the item does.
        if (TextUtils.isEmpty(currentUser.getBindedPhone())) {
            hasBoundPhone = false;
            bindPhoneItem.setRightContentWithColor(ResourceUtils.getString("m4399_ope_usercenter_no_bind"),getContext().getResources().getColor(ResourceUtils.getColorId("m4399_ope_ball_tv_in")));
        } else {
            hasBoundPhone = true;
            bindPhoneItem.setRightContentWithColor(currentUser.getBindedPhone(),getContext().getResources().getColor(ResourceUtils.getColorId("m4399_ope_right_content_color")));
        }
    }

    public void refreshIdItem() {
        // ID states 0 and 4 keep the item tappable. Any other state shows the checked text, hides
        // the arrow and disables the item.
        if(currentUser.getIdcardState() == 0 || currentUser.getIdcardState() == 4){
            idBindLocked = false;
            bindIdItem.setRightContent(ResourceUtils.getString("m4399_ope_setting_click_upd"));
            bindIdItem.setEnabled(true);
        } else {
            idBindLocked = true;
            bindIdItem.setRightContent(ResourceUtils.getString("m4399_ope_setting_has_checked"));
            bindIdItem.hideArrow();
            bindIdItem.setEnabled(false);
        }
    }

    @Override
    public void onResult() {
        // Reads the state from SdkContext, not from currentUser. States 0 and 4 leave the item
        // untouched.
        if(SdkContext.getInstance().getUserInfo().getIdcardState() == 0 || SdkContext.getInstance().getUserInfo().getIdcardState() == 4){
            return;
        }
        // Applies the same lock as the else branch of refreshIdItem.
        idBindLocked = true;
        bindIdItem.setRightContent(ResourceUtils.getString("m4399_ope_setting_has_checked"));
        bindIdItem.hideArrow();
        bindIdItem.setEnabled(false);
        // Revalidates the user after the lock. Success only logs whether the activity is still
        // alive, and failure is ignored, so the screen never waits on it.
        new ReValidateController().reValidateUser(getActivity(),true, new ReValidateController.UserInfoCallback() {
            @Override
            public void onSuccess(User user) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    Logger.debug("reValidateUser finished");

                } else {
                    Logger.debug("PersonalSettingFragment is finished!");
                }
            }

            @Override
            public void onFailure(int code, String msg, String uinfo) {

            }
        });
    }

    // clicklisteners
    private void bindClickListeners() {
        infoItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each item reports its own statistics event before the expiry check, so the event
                // is reported even when the tap is then dropped.
                StatisticsReporter.reportEvent(26);
                if (ActivityGuard.checkPageExpired(getActivity())) {
                    return;
                }
                settingController.openPerfectInfo();
            }
        });

        bindPhoneItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsReporter.reportEvent(22);
                if (ActivityGuard.checkPageExpired(getActivity())) {
                    return;
                }
                // A bound phone only gets a toast. Otherwise the navigator first fetches a link
                // for the bind action, then opens it with the returned url and backup.
                if (hasBoundPhone) {
                    ToastUtil.show(getActivity(), ResourceUtils.getString("m4399_ope_usercenter_action_bind_phone_exist"));
                } else {
                    settingController.requestLink(ApiUrls.oauthGetUrl, ApiUrls.bindPhoneAction, new AccountCenterNavigator.LinkCallback() {
                        @Override
                        public void onLinkReady(String url, String backup) {
                            settingController.openBindPhone(url, backup);
                        }
                    });
                }
            }
        });

        bindIdItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StatisticsReporter.reportEvent(25);
                if (ActivityGuard.checkPageExpired(getActivity())) {
                    return;
                }
                // A locked ID item ignores taps.
                if (idBindLocked) {
                    return;
                }

                // Starts CommonActivity on the ID-bind fragment with cancel shown and close not
                // banned. It is launched from the activity, so result 1001 goes to the activity,
                // not to this fragment.
                Intent intent = new Intent(SdkContext.getInstance().getTopActivity(), CommonActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("fragment_type", FragmentFactory.TYPE_ID_BIND);
                bundle.putBoolean("is_ban_close", false);
                bundle.putBoolean("show_cancel", true);
                bundle.putBoolean("should_activate", false);
                intent.putExtras(bundle);
                getActivity().startActivityForResult(intent, 1001);
            }
        });

        changePwdItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StatisticsReporter.reportEvent(23);
                if (ActivityGuard.checkPageExpired(getActivity())) {
                    return;
                }
                // Password change always fetches a link first, with no bound-phone or lock check.
                settingController.requestLink(ApiUrls.oauthGetUrl, ApiUrls.changePasswordAction, new AccountCenterNavigator.LinkCallback() {
                    @Override
                    public void onLinkReady(String url, String backup) {
                        settingController.openChangePassword(url, backup);
                    }
                });
            }
        });

        logoutItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout reports its event but skips the expiry check that the other items make.
                StatisticsReporter.reportEvent(24);
                settingController.showLogoutDialog();
            }
        });
    }
}
