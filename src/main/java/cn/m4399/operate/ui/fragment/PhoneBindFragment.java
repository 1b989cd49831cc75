/*
 * Drives a phone-binding form. onCreateView inflates the layout, wires the widgets, creates one
 * AccountCenterRequest shared by every later call and loads a picture code through it at once.
 * onClick routes each tap by view id: cancel finishes the host activity, tapping the picture
 * reloads it, the send button asks SendSmsButton for an SMS code using the phone and picture code,
 * and confirm submits the phone and SMS code. While a submission is pending the inputs are
 * disabled, and the result callback re-enables them. onDestroy stops the SMS button's countdown
 * timer.
 */
package cn.m4399.operate.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import cn.m4399.operate.control.accountcenter.AccountCenterRequest;
import cn.m4399.operate.ui.widget.PicCodeView;
import cn.m4399.operate.ui.widget.SendSmsButton;
import cn.m4399.operate.ui.widget.SureButtonView;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class PhoneBindFragment extends Fragment implements View.OnClickListener {
    private EditText phoneEdit;
    private EditText picCodeEdit;
    private EditText msgCodeEdit;
    private PicCodeView picCodeView;
    private Button cancelButton;
    private SureButtonView sureButton;

    /**
     * Created once per view and handed to the picture view and the SMS button, so picture loads,
     * SMS requests and binding all go through the same request object; its picture-code id is
     * reset in onResendAvailable.
     */
    private AccountCenterRequest controller;
    private SendSmsButton sendSmsButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(ResourceUtils.getLayoutId("m4399_ope_phone_bind_fragment"), container, false);

        phoneEdit = (EditText) rootView.findViewById(ResourceUtils.getId("phone_bind_phone"));
        picCodeEdit = (EditText) rootView.findViewById(ResourceUtils.getId("phone_bind_code"));
        msgCodeEdit = (EditText) rootView.findViewById(ResourceUtils.getId("phone_bind_msg_code"));
        picCodeView = (PicCodeView) rootView.findViewById(ResourceUtils.getId("phone_bind_pic_code"));
        sendSmsButton = (SendSmsButton) rootView.findViewById(ResourceUtils.getId("phone_bind_send_msg_code"));
        sureButton = (SureButtonView) rootView.findViewById(ResourceUtils.getId("phone_bind_sure"));
        sureButton.showText(ResourceUtils.getString("m4399_ope_bind_sure"));
        cancelButton = (Button) rootView.findViewById(ResourceUtils.getId("phone_bind_cancel"));

        controller = new AccountCenterRequest();
        bindClickListeners();
        // The first picture code is fetched as soon as the view is built, so one is on screen
        // before any tap.
        picCodeView.loadPicCode(controller);

        return rootView;
    }

    private void bindClickListeners() {
        sendSmsButton.setOnClickListener(this);
        sureButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        picCodeView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Ids are resolved by name through ResourceUtils on every click, so each branch must use
        // the same name that onCreateView looked up.
        if (v.getId() == ResourceUtils.getId("phone_bind_cancel")) {
            getActivity().finish();
            // The activity is finished first, then the static cancelBind is called on the class
            // itself, not on controller.
            AccountCenterRequest.cancelBind();
        } else if (v.getId() == ResourceUtils.getId("phone_bind_pic_code")) {
            picCodeView.loadPicCode(controller);
        } else if (v.getId() == ResourceUtils.getId("phone_bind_send_msg_code")) {
            // Raw field text is passed on untrimmed and unchecked by this method.
            String phone = phoneEdit.getText().toString();
            String picCode = picCodeEdit.getText().toString();
            sendSmsButton.requestSmsCode(controller, phone, picCode, new SendSmsButton.SendSmsCallback() {
                @Override
                public void onResendAvailable() {
                    controller.setPicCodeId("");
                    picCodeView.loadPicCode(controller);
                }
            });
        } else if (v.getId() == ResourceUtils.getId("phone_bind_sure")) {
            submitBind();
        }
    }

    private void submitBind() {
        // Loading state and locked inputs are set before the request starts; picCodeView and
        // sureButton are not part of disableInputs.
        sureButton.showLoading();
        disableInputs();
        String phoneNum = phoneEdit.getText().toString();
        String msgCode = msgCodeEdit.getText().toString();
        controller.bindPhone(phoneNum, msgCode, new AccountCenterRequest.ResultCallback() {
            @Override
            public void onResult(boolean isSuccess, String message) {
                // The callback can arrive after the fragment is detached; getActivity is then null
                // and every view update is skipped.
                if (getActivity() == null) {
                    return;
                }
                // Controls are restored on both outcomes; on failure the returned message is
                // toasted and the form stays open for another try.
                sureButton.showNormal();
                enableInputs();
                if (isSuccess) {
                    getActivity().finish();
                } else {
                    ToastUtil.show(getActivity(), message);
                }
            }
        });
    }

    /**
     * enableInputs re-enables exactly this same set of five views.
     */
    private void disableInputs() {
        phoneEdit.setEnabled(false);
        picCodeEdit.setEnabled(false);
        msgCodeEdit.setEnabled(false);
        sendSmsButton.setEnabled(false);
        cancelButton.setEnabled(false);
    }

    private void enableInputs() {
        phoneEdit.setEnabled(true);
        picCodeEdit.setEnabled(true);
        msgCodeEdit.setEnabled(true);
        sendSmsButton.setEnabled(true);
        cancelButton.setEnabled(true);
    }

    @Override
    public void onDestroy() {
        // The countdown is stopped before the superclass teardown runs.
        sendSmsButton.stopTimer();
        super.onDestroy();
    }
}
