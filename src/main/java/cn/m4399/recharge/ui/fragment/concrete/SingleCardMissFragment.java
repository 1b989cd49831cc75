/*
 * Card-recharge page built on the SMS amount page. It adds serial and password fields, and the pay
 * button stays disabled until both hold text. One watcher re-checks both fields on every edit.
 * Outside prod the only amount offered is the order's own money, while in prod the parent's
 * channel list is used. On pay, the serial, password and shown sum are copied into the order
 * before the parent's routing runs.
 */
package cn.m4399.recharge.ui.fragment.concrete;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.m4399.operate.util.ActivityGuard;
import cn.m4399.recharge.RechargeSettings;

public class SingleCardMissFragment extends SmsMissFragment {

    private EditText serialEdit, passwdEdit;

    /**
     * One watcher instance serves both fields, so an edit in either re-checks both; the button is
     * enabled only when neither field is empty.
     */
    TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (isInputEmpty()) {
                payButton.disable();
            } else {
                payButton.setEnabled(true);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // An expired page takes the parent's path and never inflates this layout, so rootView
        // stays unset and onActivityCreated returns early.
        if (ActivityGuard.checkPageExpired(getActivity())) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        rootView = inflater.inflate(getLayoutId("m4399_rec_page_sup_single_card_miss"), container,
                false);
        setupViews();
        // Must run before onActivityCreated, which attaches the watcher to the two fields found
        // here.
        findInputViews();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        // An expired page has no views to set up
        if (rootView == null) {
            return;
        }
        // Both fields start empty, so the button starts disabled until the watcher sees text in
        // both.
        payButton.disable();

        serialEdit.addTextChangedListener(inputWatcher);
        passwdEdit.addTextChangedListener(inputWatcher);
    }

    protected void findInputViews() {
        serialEdit = (EditText) findView("serial");
        passwdEdit = (EditText) findView("passwd");
    }

    private boolean isInputEmpty() {
        return TextUtils.isEmpty(serialEdit.getText().toString()) ||
               TextUtils.isEmpty(passwdEdit.getText().toString());
    }

    @Override
    protected void loadAmounts() {
        // In prod the channel amounts at or above the order's minimum are offered. Otherwise there
        // is one amount, the order's current money, which the amount adapter can then find at
        // index 0.
        if (RechargeSettings.getInstance().isProd()) {
            super.loadAmounts();
        } else {
            amounts = new String[] { order.getMoney() };
        }
    }

    @Override
    protected void startPay() {
        // The money set here from the sum text is overwritten by SmsMissFragment.startPay whenever
        // an amount is selected in the grid.
        order.setSerial(serialEdit.getText().toString());
        order.setPassword(passwdEdit.getText().toString());
        order.setMoney(sumView.getText().toString());
        super.startPay();
    }
}
