/*
 * Reads six game-assist strings from a JSON object once, at construction, and exposes them only
 * through getters, so the values are fixed afterwards.
 */
package cn.m4399.operate.user;

import org.json.JSONObject;

public class GameAssistInfo {
    private String website;
    private String gameCircle;
    private String strategy;
    private String recommend;
    private String video;
    private String gift;

    public GameAssistInfo(JSONObject extInfo) {
        // optString without a fallback gives an empty string when a key is absent, so a missing
        // key never leaves a getter returning null.
        website = extInfo.optString("game_assist_website");
        gameCircle = extInfo.optString("game_assist_game_circle");
        strategy = extInfo.optString("game_assist_strategy");
        recommend = extInfo.optString("game_assist_recommend");
        video = extInfo.optString("game_assist_vedio");
        gift = extInfo.optString("game_assist_gift");
    }

    public String getWebsite() {
        return website;
    }

    public String getGameCircle() {
        return gameCircle;
    }

    public String getStrategy() {
        return strategy;
    }

    public String getRecommend() {
        return recommend;
    }

    public String getVideo() {
        return video;
    }

    public String getGift() {
        return gift;
    }
}
