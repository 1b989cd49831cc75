/*
 * Holds one game shown in the floating window (name, icon URL, download link and detail link) read
 * from JSON.
 */
package cn.m4399.operate.user;

import org.json.JSONObject;

/**
 * 浮动窗单个游戏内容的定义
 *  
 */
public class GameItem {
    // 游戏名称
    private String name;
    // 图标链接
    private String pictureUrl;
    // 下载链接
    private String downloadLink;
    // 详情链接
    private String detailUrl;

    public GameItem(JSONObject json) {
        // Missing keys give empty strings through optString, never null.
        this.name = json.optString("name");
        this.pictureUrl = json.optString("picture_url");
        this.downloadLink = json.optString("download_link");
        this.detailUrl = json.optString("detail_url");
    }

    public String getName() {
        return name;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getDownloadLink() {
        return downloadLink;
    }

    public String getDetailUrl() {
        return detailUrl;
    }
}
