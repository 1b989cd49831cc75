package cn.m4399.operate.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.m4399.operate.config.FragmentFactory;
import cn.m4399.operate.config.SdkContext;
import cn.m4399.operate.control.accountcenter.AccountCenterRequest;
import cn.m4399.operate.ui.activity.CommonActivity;
import cn.m4399.operate.ui.widget.LimitEditText;
import cn.m4399.operate.ui.widget.SureButtonView;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * ID bind page (CommonActivity type 1): the real name and the ID card number go to the server.
 * Args: show_cancel shows the cancel button; should_activate opens the activation page after the
 * bind; is_ban_close marks the page the login forced open, which lets the ball out when closed.
 */
public class IdBindFragment extends Fragment implements View.OnClickListener {
    // LimitEditText's limit type of an 18-digit ID card number
    private static final int LIMIT_ID_CARD = 2;

    private LimitEditText realNameEdit;
    private LimitEditText idCardEdit;
    private SureButtonView sureButton;
    private Button cancelButton;
    private AccountCenterRequest controller;
    /**
     * Set from is_ban_close. Together with activating it decides whether onDestroy lets the ball
     * out.
     */
    private boolean forced;
    /**
     * This is set once the bind hands over to the activation page. That page is opened with
     * is_ban_close, so it takes over the ball and this page must not create it.
     */
    private boolean activating;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(ResourceUtils.getLayoutId("m4399_ope_id_bind_fragment"), container, false);
        realNameEdit = (LimitEditText) rootView.findViewById(ResourceUtils.getId("id_bind_realname"));
        idCardEdit = (LimitEditText) rootView.findViewById(ResourceUtils.getId("id_bind_identify"));
        idCardEdit.setLimitType(LIMIT_ID_CARD);
        sureButton = (SureButtonView) rootView.findViewById(ResourceUtils.getId("id_bind_submit"));
        sureButton.showText(ResourceUtils.getString("m4399_ope_bind_sure"));
        cancelButton = (Button) rootView.findViewById(ResourceUtils.getId("id_bind_switch_account"));

        // getArguments() is null when the fragment was built without arguments. The empty Bundle
        // makes every flag read false.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        cancelButton.setVisibility(args.getBoolean("show_cancel", false) ? View.VISIBLE : View.GONE);
        forced = args.getBoolean("is_ban_close", false);

        controller = new AccountCenterRequest();
        sureButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Cancel finishes without setResult, so the starter gets RESULT_CANCELED. A forced page
        // still lets the ball out in onDestroy.
        if (v == cancelButton) {
            getActivity().finish();
        } else if (v == sureButton) {
            submit();
        }
    }

    private void submit() {
        // The loading state stays until the answer arrives.
        sureButton.showLoading();
        // Stray spaces are trimmed. Empty values are not checked here and go to the server as they
        // are.
        String realName = realNameEdit.getText().toString().trim();
        String idCard = idCardEdit.getText().toString().trim();
        controller.bindId(realName, idCard, new AccountCenterRequest.ResultCallback() {
            @Override
            public void onResult(boolean isSuccess, String message) {
                // The answer can arrive after the page is gone. With no activity there is nothing
                // to toast or finish, and the views are left as they are.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                sureButton.showNormal();
                if (!isSuccess) {
                    ToastUtil.show(activity, message);
                    return;
                }
                ToastUtil.show(activity, ResourceUtils.getString("m4399_ope_bind_id_success"));
                Bundle args = getArguments();
                if (args != null && args.getBoolean("should_activate", false)
                        && !SdkContext.getInstance().getUserInfo().isActivated()) {
                    // This must be set before finish(), so the onDestroy that follows skips the
                    // ball.
                    activating = true;
                    Intent intent = new Intent(activity, CommonActivity.class);
                    intent.putExtra("fragment_type", FragmentFactory.TYPE_ACTIVATION);
                    intent.putExtra("is_ban_close", true);
                    activity.startActivity(intent);
                }
                // The starter (request code 1001) re-checks the user
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The ball comes back only when a forced page closes without handing over to activation.
        if (forced && !activating) {
            SdkContext.getInstance().getFloatingBall().create();
        }
    }
}
