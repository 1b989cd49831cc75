/*
 * Parses one floating-window submenu entry (name, icon and link) from JSON, keeping it only when
 * its link passes the scheme check.
 */
package cn.m4399.operate.user;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 浮动窗的二级菜单的相关项目
 * 
 */
public class AssistItem {
    // 名称
    private String name;
    // 图标
    private String icon;
    // 跳转链接
    private String scheme;

    private final String sdkScheme = "sdk://";
    private final String gameboxScheme = "gamebox://";
    private final String httpScheme = "http://";
    private final String httpsScheme = "https://";

    /**
     * Returns null both for null JSON and for an entry whose scheme is rejected;
     * GameInfo.parseAssistItems relies on this to drop such entries.
     */
    public static AssistItem fromJson(JSONObject json) {
        AssistItem item = null;
        if (json != null) {
            item = new AssistItem();
            item.name = json.optString("name", "");
            item.icon = json.optString("icon", "");
            item.scheme = json.optString("scheme", "");
            if (!item.isValidScheme()) {
                item = null;
            }
        }
        return item;
    }

    // 判断此scheme是否有效，有效的scheme包括：
    // 1. 以http开头的链接；
    // 2. 以gamebox/sdk 开头的链接且必须带有 action 字段。
    private boolean isValidScheme() {
        boolean hit = false;
        if (!TextUtils.isEmpty(scheme)) {
            if (scheme.startsWith(httpScheme) || scheme.startsWith(httpsScheme)) {
                hit = true;
            } else if (scheme.startsWith(gameboxScheme) || scheme.startsWith(sdkScheme)) {
                hit =  scheme.contains("action");
            }
        }
        return hit;
    }
    
    @Override
    public String toString() {
        return "AssistItem{name='" + name + "', ico='" + icon + "', scheme='" + scheme + "'}";
    }
}
