/*
 * A labeled input row for a profile form that switches between modes: a plain EditText, a
 * LimitEditText for real names, or a read-only TextView for birthday and nickname. The show*Mode
 * methods set the label, the hint and which view is visible, and setTextContent and getContent act
 * on the first visible view in the order plain edit, text view, second edit. Text changes in any
 * of the three views are reported, trimmed, to one OnTextChangedListener, and the two edit fields
 * also toggle a delete button that clears both. The real-name field keeps only letters, CJK
 * ideographs, '|' and apostrophes and is capped at 30 bytes as measured by Convert.getByteLength,
 * with a toast whenever either rule removes characters.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.utils.common.Convert;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class CommonEditView extends LinearLayout {

    private TextView labelView;
    private TextView contentTextView;
    private EditText contentEdit;
    private LimitEditText secondEdit;
    private RelativeLayout deleteLayout;

    /**
     * A single listener is shared by all three inner views; the last one set replaces any earlier
     * one, and null turns reporting off.
     */
    private OnTextChangedListener listener;

    public interface OnTextChangedListener {
        void onContentChanged(String content);
    }

    public void setOnTextChangedListener(OnTextChangedListener listener) {
        this.listener = listener;
    }

    public CommonEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the attribute-set constructor is defined; init inflates the row layout into this
        // LinearLayout.
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(
                ResourceUtils.getLayoutId("m4399_ope_perfect_common_edit"), this);
        labelView = (TextView) rootView.findViewById(ResourceUtils.getId("label"));
        contentEdit = (EditText) rootView.findViewById(ResourceUtils.getId("content_edit"));
        secondEdit = (LimitEditText) rootView.findViewById(ResourceUtils.getId("content_edit_second"));
        contentTextView = (TextView) rootView.findViewById(ResourceUtils.getId("content_tv"));
        deleteLayout = (RelativeLayout) rootView.findViewById(ResourceUtils.getId("delete"));

        bindListeners();
    }

    private void bindListeners() {
        deleteLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears both edits whichever one is visible; each clear fires that field's
                // watcher, which hides the delete button and reports an empty string.
                contentEdit.setText("");
                secondEdit.setText("");
            }
        });

        secondEdit.addTextChangedListener(textWatcher);
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The delete button shows only when there is text and the field still has a key
                // listener; with a null key listener it stays hidden.
                if (s != null && !TextUtils.isEmpty(s.toString()) && contentEdit.getKeyListener() != null) {
                    deleteLayout.setVisibility(View.VISIBLE);
                } else {
                    deleteLayout.setVisibility(View.GONE);
                }

                if (listener != null) {
                    listener.onContentChanged(s == null ? "" : s.toString().trim());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The text view has no delete button, so its watcher only reports changes, such as text
        // written by setTextContent in birthday or nickname mode.
        contentTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (listener != null) {
                    listener.onContentChanged(s == null ? "" : s.toString().trim());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * Watcher for the real-name field only: onTextChanged handles delete visibility and reporting,
     * and afterTextChanged applies the character filter and then the length limit.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        // The cursor range is read at the start of afterTextChanged and moved to the end of the
        // text when characters are stripped.
        private int selectionStart, selectionEnd;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s != null && !TextUtils.isEmpty(s.toString()) && secondEdit.getKeyListener() != null) {
                deleteLayout.setVisibility(View.VISIBLE);
            } else {
                deleteLayout.setVisibility(View.GONE);
            }

            if (listener != null) {
                listener.onContentChanged(s == null ? "" : s.toString().trim());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            selectionStart = secondEdit.getSelectionStart();
            selectionEnd = secondEdit.getSelectionEnd();
            String text = s.toString();
            // 对特殊符号的过滤提示
            if (!Convert.matches("^[A-Za-z\\u4e00-\\u9fa5|']+$", text) && !TextUtils.isEmpty(text)) {
                ToastUtil.show(getContext(), ResourceUtils.getString("m4399_ope_bind_id_real_name_limit"));
                String str = Convert.stripMatches("[^A-Za-z\\u4E00-\\u9FA5|']", text);
                // The watcher is detached during the replace, because s.replace would otherwise
                // call afterTextChanged on this same watcher again.
                secondEdit.removeTextChangedListener(this);
                s.replace(0, s.length(), str.trim());
                text = s.toString();
                selectionStart = s.length();
                selectionEnd = s.length();
                secondEdit.addTextChangedListener(this);
            }
            // 对文本长度限制提示
            int difference = Convert.getByteLength(text) - 30;
            if (difference > 0) {
                // 超出的字节数按每个字符两个字节折算为光标前要删除的字符数，奇数向上取整
                int end = difference % 2 == 0 ? difference / 2 : (difference / 2 + 1);
                // The deletion runs from end characters before selectionStart up to selectionEnd,
                // so any selected text goes as well; the start is clamped to the text length.
                int beginDeleteIndex = selectionStart - end;
                if (beginDeleteIndex > s.length()) {
                    beginDeleteIndex = s.length();
                }
                s.delete(beginDeleteIndex, selectionEnd);
                // setText copies s back into the field, which runs this watcher again on the
                // shorter text; the cursor is then placed at the trimmed length.
                secondEdit.setText(s);
                text = s.toString().trim();
                secondEdit.setSelection(text.length());

                ToastUtil.show(getContext(), ResourceUtils.getString("m4399_ope_bind_id_real_name_max"));
            }
        }
    };

    private void setLable(String lable) {
        labelView.setText(lable);
    }

    private void setHint(String hint) {
        contentEdit.setHint(hint);
        // Both edits get the same hint, so it is still shown after a mode swaps which edit is
        // visible.
        secondEdit.setHint(hint);
    }

    public void showRealNameMode() {
        setLable(ResourceUtils.getString("m4399_ope_perfect_info_realname"));
        setHint(ResourceUtils.getString("m4399_ope_perfect_info_realname_hint"));
        contentEdit.setVisibility(GONE);
        // Real-name mode swaps the plain edit for the filtered second edit; among the mode methods
        // here, only this one makes secondEdit visible.
        secondEdit.setVisibility(VISIBLE);
    }

    public void showQqMode() {
        // showQqMode changes only the label and the hint and keeps the plain edit's input
        // settings.
        setLable(ResourceUtils.getString("m4399_ope_perfect_info_qq"));
        setHint(ResourceUtils.getString("m4399_ope_perfect_info_qq_hint"));
    }

    public void showPhoneMode() {
        setLable(ResourceUtils.getString("m4399_ope_perfect_info_phone"));
        setHint(ResourceUtils.getString("m4399_ope_perfect_info_phone_hint"));
        // Limits the plain edit to digits and 11 characters; setFilters replaces any filters
        // already on the field.
        contentEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        contentEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
    }

    public void showBirthdayMode() {
        setLable(ResourceUtils.getString("m4399_ope_perfect_info_birthday"));
        // Birthday mode hides the delete button and shows the text view in place of the plain
        // edit, with its own hint.
        deleteLayout.setVisibility(View.GONE);
        contentEdit.setVisibility(GONE);
        contentTextView.setVisibility(VISIBLE);
        contentTextView.setHint(ResourceUtils.getString("m4399_ope_perfect_info_birthday_hint"));
    }

    public void showNicknameMode() {
        setLable(ResourceUtils.getString("m4399_ope_perfect_info_nickname"));
        deleteLayout.setVisibility(View.GONE);
        contentTextView.setTextColor(ResourceUtils.getColor("m4399_ope_perfect_nickname_text"));
        contentEdit.setVisibility(GONE);
        contentTextView.setVisibility(VISIBLE);
    }

    /**
     * The delete button stays visible but stops responding to clicks; contentTextView is left as
     * it is.
     */
    public void disableInput() {
        contentEdit.setEnabled(false);
        secondEdit.setEnabled(false);
        deleteLayout.setClickable(false);
    }

    public void enableInput() {
        contentEdit.setEnabled(true);
        secondEdit.setEnabled(true);
        deleteLayout.setClickable(true);
    }

    public void setTextContent(String content) {
        // contentEdit is checked first, so while it is visible it receives the text even if
        // another view is also visible; showRealNameMode hides it, so a name goes to secondEdit.
        if (contentEdit.getVisibility() == View.VISIBLE) {
            contentEdit.setText(content);
        } else if (contentTextView.getVisibility() == View.VISIBLE) {
            contentTextView.setText(content);
        } else if (secondEdit.getVisibility() == View.VISIBLE) {
            secondEdit.setText(content);
        }
    }

    public String getContent() {
        // Uses the same priority as setTextContent and returns "" when no view is visible; the
        // value is not trimmed, unlike the text the listener receives.
        return contentEdit.getVisibility() == View.VISIBLE ?
                contentEdit.getText().toString() :
                (contentTextView.getVisibility() == View.VISIBLE ?
                        contentTextView.getText().toString() :
                        (secondEdit.getVisibility() == View.VISIBLE ?
                                secondEdit.getText().toString() : ""));
    }
}
