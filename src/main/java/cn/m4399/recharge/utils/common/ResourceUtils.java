package cn.m4399.recharge.utils.common;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Looks resources up by name in the host application's package.
 */
public class ResourceUtils {

    private static Context sContext;

    public static void init(Context context) {
        // The application context is kept so that no Activity is held here.
        sContext = context.getApplicationContext();
    }

    public static int getResourceId(String name, String type) {
        // Before init, or for a null name, every lookup gives 0.
        if (sContext == null || name == null) {
            return 0;
        }
        // Names are looked up in the host's package, so the resources must be merged into the host
        // app. 0 means not found.
        return sContext.getResources().getIdentifier(name, type, sContext.getPackageName());
    }

    public static int getIdentifier(String name, String type) {
        return getResourceId(name, type);
    }

    public static String getString(String name) {
        int id = getResourceId(name, "string");
        // A missing name gives an empty string.
        return id == 0 ? "" : sContext.getString(id);
    }

    public static String getStringRes(String name) {
        return getString(name);
    }

    public static String findString(String name) {
        return getString(name);
    }

    public static int getStringId(String name) {
        return getResourceId(name, "string");
    }

    public static int getId(String name) {
        return getResourceId(name, "id");
    }

    public static int getViewId(String name) {
        return getId(name);
    }

    public static int getLayoutId(String name) {
        return getResourceId(name, "layout");
    }

    public static int getLayout(String name) {
        return getLayoutId(name);
    }

    public static int getDrawableId(String name) {
        return getResourceId(name, "drawable");
    }

    public static int getDrawable(String name) {
        return getDrawableId(name);
    }

    public static int getStyleId(String name) {
        return getResourceId(name, "style");
    }

    public static int getColorId(String name) {
        return getResourceId(name, "color");
    }

    /**
     * @return the colour value, not its resource id
     */
    public static int getColor(String name) {
        int id = getColorId(name);
        // A missing name gives 0, which is also the value of fully transparent black.
        return id == 0 ? 0 : sContext.getResources().getColor(id);
    }

    public static int getAnim(String name) {
        return getResourceId(name, "anim");
    }

    public static int dipToPx(int dip) {
        // The int is widened to float.
        return dpToPx(dip);
    }

    public static int dpToPx(float dp) {
        // Before init, the system display metrics are used.
        Resources res = sContext != null ? sContext.getResources() : Resources.getSystem();
        // Adding 0.5 rounds to the nearest pixel: at density 1.5, 3dp gives 4.5, which becomes 5.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics()) + 0.5f);
    }
}
