/*
 * Runs the confirm page for a payment that needs an SMS code: the user enters a phone number,
 * requests a code, types it in and submits it. initData builds the order and connects the
 * CaptchaPayImpl presenter with this fragment as its captcha view, and the presenter answers
 * through onCaptchaSent and onCaptchaVerified. Text watchers control the buttons: 11 phone digits
 * enable the get-code button, and any typed code activates the submit button. A successful
 * verification saves the phone in RechargeState so the next visit starts prefilled.
 */
package cn.m4399.recharge.ui.fragment.concrete.confirm;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.operate.util.ActivityGuard;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.control.payimpl.captcha.CaptchaPayImpl;
import cn.m4399.recharge.control.payimpl.factory.PayImplFactory;
import cn.m4399.recharge.core.OrderManager;
import cn.m4399.recharge.model.AccountManager;
import cn.m4399.recharge.model.view.IViewCaptcha;
import cn.m4399.recharge.support.RechargeEnv;
import cn.m4399.recharge.support.RechargeState;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.ui.widget.TimedEnabledButton;

public class WoCfmFragment extends TypeFragment implements FragmentNavigator, IViewCaptcha {

    private EditText phoneEdit;
    /**
     * The same object as payImpl, cast so the captcha calls can be reached; the cast in initData
     * expects PayImplFactory to return a CaptchaPayImpl for this sdkId.
     */
    private CaptchaPayImpl presenter;
    private TimedEnabledButton submitButton;
    private Button getCaptchaButton;
    private EditText captchaEdit;
    /**
     * The required phone number length: 11 digits enable the get-code button, and a 12th
     * character is removed as it is typed.
     */
    private final int phoneLength = 11;
    /**
     * Created on the first submit and reused after that; both presenter callbacks dismiss it when
     * it exists.
     */
    private FtnnProgressDialog progressDialog;

    public WoCfmFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An expired page gets the base view, and none of the fields below are set, so the
        // listeners and callbacks that use them are never wired.
        if (ActivityGuard.checkPageExpired(getActivity()))
            return super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(getLayoutId("m4399_rec_page_confirm_sms_captcha"), container, false);
        // Looked up before setupViews because initPhoneAndCaptchaViews adds a watcher to this
        // field.
        captchaEdit = (EditText) findView("edt_captcha");
        setupViews();

        return rootView;
    }

    @Override
    protected void initData() {
        sdkId = getFragmentType();
        channel = OrderManager.getOrder(sdkId);
        payImpl = PayImplFactory.create(getActivity(), sdkId);
        presenter = (CaptchaPayImpl) payImpl;
        presenter.setCaptchaView(this);
        unit = channel.payInfo.unit;
        // Money and subject from the arguments are set on this order, which the presenter later
        // receives in requestCaptcha.
        order = AccountManager.getInstance().copy();
        // Any exception here, such as a null arguments Bundle, is ignored, and the order keeps the
        // values it came with.
        try {
            order.setMoney(getArguments().getString("money"));
            order.setSubject(getArguments().getString("subject"));
        } catch (Exception e) {
        }
    }

    @Override
    protected void setupViews() {
        setBackText();
        setupNavBar();
        // TypeFragment.initView is private, so the sum view is looked up here.
        sumView = (TextView) findView("sum");
        showSum();
        showHotline();
        showInstructionLink();
        initPhoneAndCaptchaViews();
    }

    private void setBackText() {
        TextView backTv = (TextView) findView("back_text");
        if (backTv != null) {
            backTv.setText(getStringRes("m4399_rec_previous_step"));
        }
    }

    private void initPhoneAndCaptchaViews() {
        phoneEdit = (EditText) findView("edt_tel");
        getCaptchaButton = (Button) findView("btn_get_captcha");
        getCaptchaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = phoneEdit.getEditableText().toString();
                // The typed number goes into RechargeEnv before the request; the result arrives in
                // onCaptchaSent.
                RechargeEnv.getInstance().setPhone(phone);
                presenter.requestCaptcha(order, WoCfmFragment.this);
            }
        });
        // The prefill runs before the watcher is added, so setText does not trigger it; this is
        // why the button is enabled by hand here.
        String phone = RechargeState.getPhone();
        if (!TextUtils.isEmpty(phone)) {
            phoneEdit.setText(phone);
            phoneEdit.setSelection(phone.length());
            getCaptchaButton.setEnabled(true);
        }
        if (phoneEdit != null) {
            phoneEdit.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    if (getCaptchaButton != null) {
                        // Example: the 11th digit enables the button. A 12th character with the
                        // cursor at 12 deletes position 11, so the length returns to 11 and the
                        // recursive afterTextChanged takes this branch again. With a paste, each
                        // pass removes one character before the cursor until 11 remain.
                        if (s.length() == phoneLength) {
                            getCaptchaButton.setEnabled(true);
                        } else if (s.length() > phoneLength) {
                            int selectionStart = phoneEdit.getSelectionStart();
                            s.delete(selectionStart - 1, selectionStart);
                            Toast.makeText(
                                    getActivity(),
                                    getStringRes("m4399_rec_sms_tel_num_over_length"),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // Fewer than 11 characters, including an empty field, disable the
                            // button again.
                            getCaptchaButton.setEnabled(false);
                        }
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        }
        submitButton = (TimedEnabledButton) findView("goto_pay");
        // Submit stays inactive until the code field holds at least one character.
        submitButton.setActive(false);
        captchaEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (submitButton != null) {
                    if (s.length() > 0) {
                        submitButton.setActive(true);
                    } else {
                        submitButton.setActive(false);
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    @Override
    protected void startPay() {
        if (presenter != null) {
            // With no captcha info in the presenter, only a toast is shown and nothing is
            // submitted.
            if (presenter.getCaptchaInfo() == null) {
                ToastUtil.show(getActivity(), getStringRes("m4399_rec_sms_worn_get_catcha"));
            } else {
                String captcha = captchaEdit.getEditableText().toString();
                presenter.submitCaptcha(captcha);
                // The dialog opens after submitCaptcha and closes in onCaptchaVerified.
                showProgressDialog();
            }
        }
    }

    @Override
    public void onCaptchaSent(boolean success, String message) {
        ToastUtil.show(getActivity(), message);
        // A sent code locks the phone field and the get-code button, so the number can no longer
        // change on this page; a failed send leaves them for another try.
        getCaptchaButton.setEnabled(!success);
        phoneEdit.setEnabled(!success);
        // The get-code path does not open the dialog, but a leftover one from an earlier submit is
        // closed here as well.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    public void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = FtnnProgressDialog.show(getActivity(),
                    getStringRes("m4399_rec_sms_on_validate_captcha"));
        } else {
            progressDialog.setMessage(getStringRes("m4399_rec_sms_on_validate_captcha"));
            progressDialog.show();
        }
    }

    @Override
    public void onCaptchaVerified(boolean success, int remain, String message) {
        if (progressDialog != null)
            progressDialog.dismiss();
        ToastUtil.show(getActivity(), message);
        // The remain value picks the reaction: 5 clears the code field, REMAIN_RETRY activates
        // submit again so the same code screen can be used again, and any other value goes to
        // presenter.handleResult.
        if (remain == 5) {
            captchaEdit.setText("");
        } else if (remain == CaptchaPayImpl.REMAIN_RETRY) {
            ToastUtil.show(getActivity(), message);
            submitButton.setActive(true);
            Toast.makeText(
                    getActivity(),
                    message,
                    Toast.LENGTH_SHORT).show();
        } else {
            presenter.handleResult(success, remain, message);
        }
        // This runs after whichever remain branch was taken; the saved phone is what
        // initPhoneAndCaptchaViews reads for its prefill.
        if (success) {
            RechargeState.setPhone(phoneEdit.getEditableText().toString());
        }
    }

    @Override
    public void navigateTo(BaseFragment dst, int type) {
        // Both navigation methods pass straight to host.switchFragment with the same arguments.
        host.switchFragment(dst, type);
    }

    @Override
    public void returnTo(BaseFragment dst, int type) {
        host.switchFragment(dst, type);
    }
}
