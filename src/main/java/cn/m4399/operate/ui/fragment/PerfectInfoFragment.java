/*
 * Lets the user view and edit real name, birthday, QQ and phone, then submits the four values
 * through PerfectInfoController. onCreateView finds the views, binds listeners, disables submit
 * and starts an asynchronous load; on success the load stores originalInfo and fills the fields.
 * Every text change reads all inputs into the realName, birthday, qq and phone fields and toggles
 * the submit button. Submit and back both read the inputs again, then validate them and compare
 * them with originalInfo before sending. While a submit runs, lockInputs disables the fields and
 * both navigation buttons until the callback unlocks them.
 */
package cn.m4399.operate.ui.fragment;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import cn.m4399.operate.user.PersonalInfo;
import cn.m4399.operate.config.SdkContext;
import cn.m4399.operate.control.accountcenter.PerfectInfoController;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.operate.ui.widget.CommonAlertDialog;
import cn.m4399.operate.ui.widget.CommonEditView;
import com.loopj.android.http.RequestParams;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import cn.m4399.recharge.utils.common.Convert;
import cn.m4399.recharge.utils.common.ResourceUtils;

import org.json.JSONObject;

import java.util.Calendar;
import java.util.List;

/**
 * Fragment of perfecting user info.
 */
public class PerfectInfoFragment extends Fragment implements View.OnClickListener {
    private LinearLayout leftNavButton;
    private ProgressBar submitProgressBar;// header
    private LinearLayout rightNavGroup;
    private CommonEditView nicknameView;
    private CommonEditView realNameView;
    private CommonEditView qqView;
    private CommonEditView birthdayView;
    private CommonEditView phoneView;
    private PersonalInfo originalInfo = new PersonalInfo(new JSONObject()); // Original info, empty until loaded.
    private SmoothProgressBar progressBar;
    private String realName;
    private String qq;
    private String phone;
    private int currentYear;
    private int currentMonth;
    private int currentDay;
    /**
     * Holds year, 1-based month and day used to seed the date picker. initData sets them to today;
     * showDatePicker overwrites them from the birthday text.
     */
    private int[] birthdayParts = new int[3];
    private String birthday;
    private CommonAlertDialog confirmDialog;
    private PerfectInfoController infoController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        infoController = new PerfectInfoController();
        View view = inflater.inflate(ResourceUtils.getLayoutId("m4399_ope_perfect_info_fragment"), container, false);
        progressBar = (SmoothProgressBar) view.findViewById(ResourceUtils.getId("smooth_progressbar"));
        // Starts the bar at a random point from 0 to 99 while loading; the load callback later
        // sets it to 100 and hides it.
        progressBar.setProgress((int) (100 * Math.random()));
        leftNavButton = (LinearLayout) view.findViewById(ResourceUtils.getId("navigation_left"));
        rightNavGroup = (LinearLayout) view.findViewById(ResourceUtils.getId("navigation_right_view_group"));
        submitProgressBar = (ProgressBar) view.findViewById(ResourceUtils.getId("navigation_submit_loading"));
        nicknameView = (CommonEditView) view.findViewById(ResourceUtils.getId("perfect_nickname"));
        realNameView = (CommonEditView) view.findViewById(ResourceUtils.getId("perfect_realname"));
        qqView = (CommonEditView) view.findViewById(ResourceUtils.getId("perfect_qq"));
        birthdayView = (CommonEditView) view.findViewById(ResourceUtils.getId("perfect_birthday"));
        phoneView = (CommonEditView) view.findViewById(ResourceUtils.getId("perfect_phone"));
        resetInputViews();
        bindListeners();
        // Submit stays disabled until an edit leaves all four fields filled and that field differs
        // from the loaded value. Set after bindListeners, since setting a click listener enables it.
        rightNavGroup.setClickable(false);
        initData();
        return view;
    }

    private void resetInputViews() {
        nicknameView.showNicknameMode();
        realNameView.showRealNameMode();
        qqView.showQqMode();
        birthdayView.showBirthdayMode();
        phoneView.showPhoneMode();
    }

    private void initData() {
        Calendar cal = Calendar.getInstance();
        currentYear = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so March comes back as 2 and is stored here as 3.
        currentMonth = cal.get(Calendar.MONTH) + 1;
        currentDay = cal.get(Calendar.DAY_OF_MONTH);
        birthdayParts = new int[]{currentYear, currentMonth, currentDay};
        String nick = SdkContext.getInstance().getUserInfo().getNick();
        if (TextUtils.isEmpty(nick)) {
            // The nickname is display-only and never submitted. An empty nick shows the account
            // name instead; either way the uid follows, e.g. "name(ID:123)".
            nicknameView.setTextContent(SdkContext.getInstance().getUserInfo().getName() + "(ID:" + SdkContext.getInstance().getUserInfo().getUid() + ")");
        } else {
            nicknameView.setTextContent(nick + "(ID:" + SdkContext.getInstance().getUserInfo().getUid() + ")");
        }
        infoController.loadInfo(getActivity(), new PerfectInfoController.InfoLoadCallback() {
            @Override
            public void onLoaded(boolean succeed, String msg, PersonalInfo info) {
                if (succeed) {
                    // originalInfo keeps its empty fields until this succeeds, and the text-change
                    // listeners and the change checks compare against it.
                    originalInfo = info;
                    fillUserInfo();
                } else {
                    if (getActivity() != null) {
                        ToastUtil.show(getActivity(), msg);
                    }
                }
                // Runs on success and failure alike, so the loading bar always ends up hidden.
                progressBar.setProgress(100);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private void fillUserInfo() {
        // Only the four editable fields are filled here; the nickname text set in initData is left
        // as it is.
        realNameView.setTextContent(originalInfo.getRealname());
        qqView.setTextContent(originalInfo.getQq());
        birthdayView.setTextContent(originalInfo.getBirthday());
        phoneView.setTextContent(originalInfo.getPhone());
    }

    private void bindListeners() {
        leftNavButton.setOnClickListener(this);
        rightNavGroup.setOnClickListener(this);

        // The birthday is picked rather than typed: a tap opens the date picker, whose result
        // comes back through setTextContent.
        birthdayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });

        realNameView.setOnTextChangedListener(new CommonEditView.OnTextChangedListener() {
            @Override
            public void onContentChanged(String content) {
                // isAnyFieldEmpty also refreshes all four string fields as a side effect. Only the
                // edited field is compared, so changing the real name and then setting qq back to
                // its loaded value turns submit off again.
                if (!isAnyFieldEmpty() && !content.equals(originalInfo.getRealname())) {
                    rightNavGroup.setClickable(true);
                } else {
                    rightNavGroup.setClickable(false);
                }
            }
        });

        birthdayView.setOnTextChangedListener(new CommonEditView.OnTextChangedListener() {
            @Override
            public void onContentChanged(String content) {
                // Same rule as the real-name listener, compared against the loaded birthday.
                if (!isAnyFieldEmpty() && !content.equals(originalInfo.getBirthday())) {
                    rightNavGroup.setClickable(true);
                } else {
                    rightNavGroup.setClickable(false);
                }
            }
        });

        qqView.setOnTextChangedListener(new CommonEditView.OnTextChangedListener() {
            @Override
            public void onContentChanged(String content) {
                if (!isAnyFieldEmpty() && !content.equals(originalInfo.getQq())) {
                    rightNavGroup.setClickable(true);
                } else {
                    rightNavGroup.setClickable(false);
                }
            }
        });

        phoneView.setOnTextChangedListener(new CommonEditView.OnTextChangedListener() {
            @Override
            public void onContentChanged(String content) {
                // Same rule again, compared against the loaded phone.
                if (!isAnyFieldEmpty() && !content.equals(originalInfo.getPhone())) {
                    rightNavGroup.setClickable(true);
                } else {
                    rightNavGroup.setClickable(false);
                }
            }
        });
    }

    private void submitInfo() {
        // Locks first, so no second submit or back press can start while the request is in flight;
        // the callback unlocks.
        lockInputs();

        RequestParams params = new RequestParams();
        // Sends the values from the last readInputs call, so callers must read and validate before
        // calling.
        params.put("personal_realname", realName);
        params.put("personal_birthday", birthday);
        params.put("personal_qq", qq);
        params.put("personal_phone", phone);

        infoController.submitInfo(params, new PerfectInfoController.SubmitCallback() {
            @Override
            public void onSubmitted(boolean succeed, String msg) {
                // 显示按钮、解锁输入框。
                unlockInputs();
                submitProgressBar.setVisibility(View.GONE);
                // confirmDialog exists only once the back-press dialog has been built.
                if (confirmDialog != null){
                    confirmDialog.stopLoading();
                    confirmDialog.dismiss();
                }

                // Toasts and navigation are skipped when the fragment was detached before the
                // reply arrived.
                if (getActivity() != null) {
                    if (succeed) {
                        ToastUtil.show(getActivity(), ResourceUtils.getString("m4399_ope_perfect_info_submit_success"));
                        back();
                    } else {
                        ToastUtil.show(getActivity(), msg);
                    }
                }
            }
        });
    }

    private void back() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        List<Fragment> list = fm.getFragments();
        // The last fragment finishes the activity; otherwise one back-stack entry is popped.
        if (list.size() == 1) {
            getActivity().finish();
        } else {
            fm.popBackStack();
        }
    }

    /**
     * Alert wrong message if user input error data.
     */
    private boolean validateInput() {
        // 验证
        if (!Convert.matches("[\u4e00-\u9fa5]+", realName)) {
            ToastUtil.show(getActivity(), ResourceUtils.getString("m4399_ope_bind_id_real_name_limit_chinese"));
            return false;
        }
        // The birthday only needs to be non-empty; its format comes from the date picker.
        if (birthday.length() == 0) {
            ToastUtil.show(getActivity(), ResourceUtils.getString("m4399_ope_perfect_info_birthday_length_wrong"));
            return false;
        }
        // QQ may hold only letters, digits, '.' and '@'.
        if (!Convert.matches("^[a-zA-Z\\d.@]+$", qq)) {
            ToastUtil.show(getActivity(), ResourceUtils.getString("m4399_ope_perfect_qq_wrong"));
            return false;
        }
        // Only the length is checked: exactly 11 characters, so a 10-digit number fails.
        if (phone.length() != 11) {
            ToastUtil.show(getActivity(), ResourceUtils.getString("m4399_ope_perfect_info_phone_length_wrong"));
            return false;
        }
        return true;
    }

    private void readInputs() {
        // Values are trimmed, so a field of only spaces counts as empty, and " abc " equals a
        // loaded "abc".
        realName = realNameView.getContent().trim();
        birthday = birthdayView.getContent().trim();
        qq = qqView.getContent().trim();
        phone = phoneView.getContent().trim();
    }

    private boolean isInfoChanged() {
        // True when any of the four values differs from originalInfo; before the load succeeds,
        // that is the info built from an empty JSON object.
        return !(realName.equals(originalInfo.getRealname()) &&
                birthday.equals(originalInfo.getBirthday()) &&
                qq.equals(originalInfo.getQq()) &&
                phone.equals(originalInfo.getPhone()));
    }

    private boolean isAnyFieldEmpty() {
        // Reading here keeps the four string fields current after every edit.
        readInputs();
        return TextUtils.isEmpty(realName) ||
                TextUtils.isEmpty(birthday) ||
                TextUtils.isEmpty(qq) ||
                TextUtils.isEmpty(phone);
    }

    @Override
    public void onClick(View v) {
        // Both navigation views share this listener and are told apart by resource id.
        if (v.getId() == ResourceUtils.getId("navigation_left")) {
            onBackClicked();
        } else if (v.getId() == ResourceUtils.getId("navigation_right_view_group")) {
            onSubmitClicked();
        }
    }

    private void onSubmitClicked() {
        readInputs();
        // Validation runs before the change check, so invalid input gets a toast even when nothing
        // changed, while valid but unchanged input is silently ignored.
        if (!validateInput()) return;
        if (!isInfoChanged()) return;

        submitProgressBar.setVisibility(View.VISIBLE);
        submitInfo();
    }

    private void onBackClicked() {
        readInputs();
        // Unchanged input leaves at once; changed input first asks whether to submit.
        if (!isInfoChanged()) {
            back();
            return;
        }

        CommonAlertDialog.AlertBuilder builder = new CommonAlertDialog.AlertBuilder(getActivity());
        builder.setTitle(ResourceUtils.getString("m4399_ope_perfect_info_dialog"))
                .setCancelButton(ResourceUtils.getString("m4399_ope_no_submit"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Discards the edits and leaves.
                        back();
                    }
                })
                .setSureButton(ResourceUtils.getString("m4399_ope_perfect_info_submit"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Validates the values read when back was pressed. On success the dialog
                        // shows loading and stays open until the submit callback dismisses it; on
                        // failure validateInput's toast shows and the dialog closes.
                        if (validateInput()) {
                            confirmDialog.startLoading();
                            submitInfo();
                        } else {
                            if (confirmDialog.isShowing()){
                                confirmDialog.dismiss();
                            }
                        }
                    }
                });
        // Assigned before show, so the button listeners above find it set when they are clicked.
        confirmDialog = builder.create();
        confirmDialog.show();
    }

    private void showDatePicker() {
        if (!TextUtils.isEmpty(birthdayView.getContent())) {
            // Existing text such as "1990-03-05" is split on '-' into year, month and day; with no
            // text, initData's today is used.
            birthdayParts = Convert.splitToInts(birthdayView.getContent(), "-");
        }

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // The picker's month is zero-based: monthOfYear 2 with day 5 becomes "03" and
                // "05", giving "1990-03-05", the same form parsed above.
                String month = monthOfYear + 1 + "";
                String day = dayOfMonth + "";
                if (monthOfYear + 1 < 10) {
                    month = "0" + (monthOfYear + 1);
                }
                if (dayOfMonth < 10) {
                    day = "0" + dayOfMonth;
                }
                birthdayView.setTextContent(year + "-" + month + "-" + day);
            }
        }, birthdayParts[0], birthdayParts[1] - 1, birthdayParts[2]);
        dialog.show();
    }

    private void lockInputs() {
        nicknameView.disableInput();
        birthdayView.disableInput();
        realNameView.disableInput();
        qqView.disableInput();
        phoneView.disableInput();
        // Also blocks both navigation buttons, so the back dialog cannot open during a submit.
        rightNavGroup.setClickable(false);
        leftNavButton.setClickable(false);
    }

    private void unlockInputs() {
        nicknameView.enableInput();
        birthdayView.enableInput();
        realNameView.enableInput();
        qqView.enableInput();
        phoneView.enableInput();
        // Re-enables submit unconditionally, even when the fields now match the loaded values.
        rightNavGroup.setClickable(true);
        leftNavButton.setClickable(true);
    }
}
