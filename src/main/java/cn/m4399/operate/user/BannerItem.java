/*
 * Holds one carousel entry (name, picture URL and link) read from a JSON object; missing keys
 * become empty strings.
 */
package cn.m4399.operate.user;

import org.json.JSONObject;

/**
 * 轮播图的内容项
 *  
 */
public class BannerItem  {

    // 图标名称
    private String name;
    // 图标链接
    private String pictureUrl;
    // 跳转链接
    private String link;

    public BannerItem(JSONObject json) {
        this.name = json.optString("name");
        this.pictureUrl = json.optString("picture_url");
        this.link = json.optString("link");
    }

    public String getName() {
        return name;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    /**
     * Returns the value read from the "link" key.
     */
    public String getUrl() {
        return link;
    }
    
}
