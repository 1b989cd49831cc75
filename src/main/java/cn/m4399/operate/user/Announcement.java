/*
 * Builds one game announcement, with a title, content and link, from a JSON object and exposes the
 * three values read-only.
 */
package cn.m4399.operate.user;

import org.json.JSONObject;

/**
 * 游戏公告条目
 *  
 */
public class Announcement {
    // 公告标题
    private String title;
    // 公告内容
    private String content;
    // 跳转链接
    private String url;

    public Announcement(JSONObject json) {
        // optString without a fallback returns an empty string for a missing key, so no field is
        // ever null.
        this.title = json.optString("title");
        this.content = json.optString("content");
        this.url = json.optString("url");
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }
}
