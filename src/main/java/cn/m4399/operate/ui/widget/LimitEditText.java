/*
 * Screens soft-keyboard text before it reaches the field. onCreateInputConnection wraps the system
 * connection in LimitInputConnection. Its commitText and setComposingText drop the text whenever
 * checkInput returns true. limitType chooses the rule: 1 allows only letters, CJK ideographs, '|'
 * and apostrophes in each chunk, and 2 checks the resulting text against an 18-character ID shape.
 * Each rejection also shows a toast. Text set in code does not pass through this path.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.utils.common.Convert;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * 限制输入EditText
 *
 */
public class LimitEditText extends EditText {
    /**
     * 限制输入类型
     */
    private int limitType = 1;

    public LimitEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LimitEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LimitEditText(Context context) {
        super(context);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        // A null connection is passed through, so the field then simply has no input connection.
        return connection == null ? null : new LimitInputConnection(connection, true);
    }

    public void setLimitType(int type) {
        limitType = type;
    }

    /**
     * 1 ：限制为（中英文大小写）
     * 2：需要做两次判断，第一次判断前17个字符为数字，第二次判断身份证的最后一位只能为数字或X
     */
    private boolean checkInput(CharSequence source) {
        switch (limitType) {
            case 1:
                if (!TextUtils.isEmpty(source.toString())) {
                    String regex = "^[A-Za-z\\u4e00-\\u9fa5|']+$";
                    if (!Convert.matches(regex, source.toString())) {
                        ToastUtil.show(getContext(), ResourceUtils.getString("m4399_ope_bind_id_real_name_limit"));
                        return true;
                    }
                }
                break;

            case 2:
                // The whole resulting text is checked, assuming insertion at the end, so a paste
                // is judged in full; the keyboard's composing text is replaced by source, so it is
                // left out.
                String typed = getText().toString();
                int composing = BaseInputConnection.getComposingSpanStart(getText());
                if (composing >= 0) {
                    typed = typed.substring(0, composing)
                            + typed.substring(BaseInputConnection.getComposingSpanEnd(getText()));
                }
                String fullText = typed + source.toString();
                boolean result = false;
                // For example, 17 digits followed by "X" passes. A lowercase "x" as the 18th
                // character is rejected, because the last-character pattern allows only 0-9 and
                // uppercase X.
                if (fullText.length() > 0 && fullText.length() <= 17) {
                    result = hasNonDigit(fullText);
                } else if (fullText.length() == 18) {
                    result = hasNonDigit(fullText.substring(0, 17));
                    if (!result && !Convert.matches("[0-9X]", fullText.substring(17, 18))) {
                        ToastUtil.show(getContext(), ResourceUtils.getString("m4399_ope_bind_id_card_last"));
                        result = true;
                    }
                } else if (fullText.length() > 18) {
                    result = hasNonDigit(fullText.substring(0, 17));
                    if (!result && !Convert.matches("[0-9X]", fullText.substring(17, 18))) {
                        ToastUtil.show(getContext(), ResourceUtils.getString("m4399_ope_bind_id_card_last"));
                        result = true;
                    } else if (!result) {
                        ToastUtil.show(getContext(), ResourceUtils.getString("m4399_ope_bind_id_card_max"));
                        result = true;
                    }
                }
                return result;
        }

        return false;
    }

    /**
     * 判断身份证的前17个字符是否为数字
     */
    private boolean hasNonDigit(String idCard) {
        boolean result = false;
        if (!Convert.matches("[0-9]+", idCard)) {
            ToastUtil.show(getContext(), ResourceUtils.getString("m4399_ope_bind_id_card_limit"));
            result = true;
        }
        return result;
    }

    /**
     * Both overrides check before delegating, so rejected text never reaches the wrapped
     * connection.
     */
    class LimitInputConnection extends InputConnectionWrapper implements InputConnection {
        public LimitInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            return !checkInput(text) && super.commitText(text, newCursorPosition);
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            return !checkInput(text) && super.setComposingText(text, newCursorPosition);
        }
    }


}
