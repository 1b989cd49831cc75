/*
 * Lets the user enter an activation code, either by typing it or by picking one in
 * GetActivationCodeActivity, whose "qrCode" result is copied to the clipboard and put in the
 * field. Submitting shows loading, locks the inputs and passes the text to ActivationManager. Its
 * callback restores the inputs and shows the message. On success it closes the host activity and,
 * for VIP state 2, opens the perfect-info screen. Destroying the fragment recreates the floating
 * ball.
 */
package cn.m4399.operate.ui.fragment;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.m4399.operate.config.SdkContext;
import cn.m4399.operate.control.accountcenter.ActivationManager;
import cn.m4399.operate.control.accountcenter.PerfectInfoLauncher;
import cn.m4399.operate.ui.activity.GetActivationCodeActivity;
import cn.m4399.operate.ui.widget.SureButtonView;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * 激活码界面。
 */
public class ActivationFragment extends Fragment {

    private LinearLayout codeLinkLayout;
    private EditText codeEdit;
    private SureButtonView sureButton;

    /**
     * Created in onCreateView, so a submission can only happen after the view exists.
     */
    private ActivationManager activationManager;

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1 from the code-link screen is handled; a missing or empty "qrCode" leaves
        // the field unchanged.
        switch (requestCode) {
        case 1:
            if (data != null) {
                String qrCode = data.getStringExtra("qrCode");
                if (!TextUtils.isEmpty(qrCode)) {
                    copyToClipboard(qrCode);
                    codeEdit.setText(qrCode);
                    // Puts the caret after the last character of the inserted code.
                    codeEdit.setSelection(qrCode.length());
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View root = inflater.inflate(ResourceUtils.getLayout("m4399_ope_activation_code_fragment"),
                                     container,
                                     false);
        codeLinkLayout = (LinearLayout) root.findViewById(ResourceUtils.getId("activation_go_code_wap"));
        codeEdit = (EditText) root.findViewById(ResourceUtils.getId("activation_code_edit"));
        sureButton = (SureButtonView) root.findViewById(ResourceUtils.getId("activation_sure"));
        sureButton.showText(ResourceUtils.getString("m4399_ope_activation_sure"));
        activationManager = new ActivationManager();

        bindListeners();

        return root;
    }

    private void bindListeners() {
        codeLinkLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(),
                                           GetActivationCodeActivity.class);
                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult with request code 1.
                startActivityForResult(intent, 1);

            }
        });

        sureButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                submitActivation();
            }

        });
    }

    private void submitActivation() {
        sureButton.showLoading();
        disableInputs();

        // The text is sent exactly as typed; this code does no trimming and no empty check.
        String code = codeEdit.getText().toString();
        activationManager.activate(code, new ActivationManager.Callback() {

            @Override
            public void onResult(boolean success, String message) {
                // A null activity means the fragment was detached before the callback arrived, and
                // then the whole UI update is skipped.
                if (getActivity() != null) {
                    sureButton.showNormal();
                    enableInputs();

                    if (success) {
                        ToastUtil.show(getActivity(), message);
                        // finish comes first, and the finishing activity is still used as the
                        // context for the perfect-info launch.
                        getActivity().finish();
                        if (SdkContext.getInstance().getUserInfo().getVipState() == 2) {
                            PerfectInfoLauncher.launch(getActivity());
                        }
                    } else {
                        ToastUtil.show(getActivity(), message);
                    }
                }
            }
        });
    }

    private void disableInputs() {
        codeEdit.setEnabled(false);
        codeLinkLayout.setEnabled(false);
    }

    private void enableInputs() {
        codeEdit.setEnabled(true);
        codeLinkLayout.setEnabled(true);
    }

    /**
     * 复制到剪切板。
     *
     * @param qrCode 二维码字符串。
     */
    @SuppressLint("NewApi")
    private void copyToClipboard(String qrCode) {
        ClipboardManager clipboard =
                (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // API 11 and above take ClipData; older versions use the plain text setter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            clipboard.setPrimaryClip(ClipData.newPlainText("Copy the qrCode on clipboard",
                                                           qrCode));
        } else {
            clipboard.setText(qrCode);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Recreates the floating ball each time this screen is destroyed.
        SdkContext.getInstance().getFloatingBall().create();
    }
}
