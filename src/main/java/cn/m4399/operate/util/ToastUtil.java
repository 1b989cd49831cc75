package cn.m4399.operate.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    /**
     * A null context shows nothing, so a detached page may pass getActivity() directly.
     */
    public static void show(Context context, CharSequence text) {
        if (context != null) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }
}
