package cn.m4399.recharge.utils.common;

import android.content.Context;

/**
 * A key/value store kept under the SDK's group, apart from the game's own stores.
 */
public class SharedPropertyStore extends PropertyStore {

    /**
     * The store name joins group and name with an underscore, so group "sdk" and name "user" give
     * the store "sdk_user". Two stores share data only when both parts match.
     */
    public SharedPropertyStore(Context context, String group, String name) {
        super(context, group + "_" + name);
    }

    /**
     * This is getProperty(key, null). A caller that wants its own fallback uses the two-argument
     * form.
     */
    public String getProperty(String key) {
        return getProperty(key, null);
    }
}
