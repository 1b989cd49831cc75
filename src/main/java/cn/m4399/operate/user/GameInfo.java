/*
 * Holds per-game settings for the SDK. The constructor takes the game key and reads the package
 * name and version from the installed package. load() then fills name, client ID, channel, union,
 * forum, game box and Guangzhou client fields from SdkContext. Setters for those fields write
 * through to SdkContext under the same keys, so the next load sees them. The gamebox-login,
 * auto-update, share, assistant and ping settings live only in memory. parseAssistItems rebuilds
 * the floating-window item list, keeping only entries AssistItem accepts.
 */
package cn.m4399.operate.user;

import android.content.pm.PackageInfo;
import android.text.TextUtils;

import cn.m4399.operate.config.SdkContext;
import cn.m4399.recharge.utils.common.AppUtil;
import cn.m4399.recharge.utils.common.Convert;
import cn.m4399.recharge.utils.common.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class GameInfo {

    private String gameKey;
    private String gameName;
    private String packageName;
    private String channel;
    private int versionCode;
    private String version;
    private String gameUnion;
    /**
     * Starts as "-1", but load falls back to "0"; hasForumsId treats both as having no forum.
     */
    private String forumsId = "-1";
    private String clientId;
    /**
     * Stays "-1" both before load and when nothing is stored.
     */
    private String gameBoxId = "-1";
    // 游戏详情、礼包、攻略的开关
    private int switchGameDetail = -1;
    private int switchGameGift = -1;
    private int switchGameStrategy = -1;
    private int switchGamePromote = -1;
    // 游戏盒授权登录开关
    private boolean gameboxAuthLogin;
    // 自动更新标志位
    private boolean autoupdateEnabled;
    // 分享开关
    private boolean shareEnabled = false;
    // 悬浮球开关
    private boolean assistantEnabled = true;
    // 测速地址，默认 "0"
    private String pingAddress = "0";
    /**
     * Null until parseAssistItems first runs; each call replaces the whole list.
     */
    private List<AssistItem> assistItems;

    // 广州分区 client_key
    private String gzClientKey;
    // 广州分区client_id
    private String gzClientId;
    /**
     * Both limits default to 0 when never set.
     */
    private int pingFluentLimit;
    private int pingNormalLimit;

    public GameInfo(String gameKey) {
        // The game key is only held here; unlike the other keys it is never written to SdkContext.
        this.gameKey = gameKey;
        SdkContext context = SdkContext.getInstance();
        PackageInfo packageInfo = AppUtil.getPackageInfo(context.getAppContext());
        packageName = packageInfo.packageName;
        version = packageInfo.versionName;
        versionCode = packageInfo.versionCode;
    }

    public void load() {
        SdkContext context = SdkContext.getInstance();

        // These keys match the ones the setters write, e.g. channel is stored under
        // "CANAL_IDENTIFIER".
        gameName = context.get("game_name", "");
        clientId = context.get("client_id", "");
        channel = context.get("CANAL_IDENTIFIER", "");
        // The fallback is null, so gameUnion stays null when no value was ever stored.
        gameUnion = context.get("game_union", null);

        // A NumberFormatException raised inside this block is only logged, and any fields not yet
        // reached keep their earlier values.
        try {
            forumsId = context.get("game_forums_id", "0");
            gameBoxId = context.get("game_box_id", "-1");

            gzClientKey = context.get("guangzhou_client_key", "");
            gzClientId = context.get("guangzhou_client_id", "");
        } catch (NumberFormatException e) {
            Logger.error(e.getMessage());
        }
    }

    public String getGameBoxId() {
        return gameBoxId;
    }

    public void setGameBoxId(String gameBoxId) {
        this.gameBoxId = gameBoxId;
        // Written through so the next load returns the same ID.
        SdkContext.getInstance().setProperty("game_box_id", gameBoxId);
    }

    public void parseAssistItems(JSONArray array) {
        assistItems = new ArrayList<>();
        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                AssistItem item = AssistItem.fromJson(array.optJSONObject(i));
                if (item != null) {
                    assistItems.add(item);
                }
            }
        }
    }

    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
        SdkContext.getInstance().setProperty("game_name", gameName);
    }

    public String getPackageName() {
        return packageName;
    }

    public String getVersion() {
        return version;
    }

    public String getGameKey() {
        return gameKey;
    }

    public String getGameUnion() {
        return gameUnion;
    }

    public void setGameUnion(String gameUnion) {
        this.gameUnion = gameUnion;
        SdkContext.getInstance().setProperty("game_union", gameUnion);
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
        SdkContext.getInstance().setProperty("CANAL_IDENTIFIER", channel);
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setForumsId(String forumsId) {
        this.forumsId = forumsId;
        SdkContext.getInstance().setProperty("game_forums_id", forumsId);
    }

    public String getForumsId() {
        return forumsId;
    }

    // true：有论坛 否则没有
    public boolean hasForumsId() {
        // Conversion uses 0 as the fallback, so "-1" gives false and "123" gives true.
        return Convert.toLong(forumsId, 0L) > 0;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
        SdkContext.getInstance().setProperty("client_id", clientId);
    }

    public boolean getGameboxAuthLogin() {
        return gameboxAuthLogin;
    }

    public void setGameboxAuthLogin(boolean gameboxAuthLogin) {
        // Not persisted, unlike the setters that write a SdkContext key.
        this.gameboxAuthLogin = gameboxAuthLogin;
    }

    public boolean getAutoupdateEnabled() {
        return autoupdateEnabled;
    }

    public void setAutoupdateEnabled(boolean enableAutoupdate) {
        autoupdateEnabled = enableAutoupdate;
    }

    public boolean getAssistantEnabled() {
        return assistantEnabled;
    }

    public void setAssistantEnabled(boolean enableAssistant) {
        assistantEnabled = enableAssistant;
    }

    public void setGzClientKey(String gzClientKey) {
        this.gzClientKey = gzClientKey;
        SdkContext.getInstance().setProperty("guangzhou_client_key", gzClientKey);
    }

    public void setGzClientId(String gzClientId) {
        this.gzClientId = gzClientId;
        SdkContext.getInstance().setProperty("guangzhou_client_id", gzClientId);

    }

    public boolean hasGuangzhouClient() {
        // Both the key and the ID must be non-empty; one alone counts as no Guangzhou client.
        return !Convert.isEmpty(gzClientKey) && !Convert.isEmpty(gzClientId);
    }
    
    public void setPingAddress(String pingAddress){

        // Kept in memory only; no SdkContext key is written.
        this.pingAddress = pingAddress;        
    }
    public String getPingAddress(){
        return pingAddress;
    }
    public boolean hasPingAddress(){
        // Address "0", the default, and empty both mean no address.
        return !TextUtils.isEmpty(pingAddress) && !pingAddress.equals("0");
    }

    /**
     * Limits are only held here, not persisted.
     */
    public void setPingFluentLimit(int limit) {
        pingFluentLimit = limit;
    }

    public void setPingNormalLimit(int limit) {
        pingNormalLimit = limit;
    }

    public int getPingFluentLimit() {
        return pingFluentLimit;
    }

    public int getPingNormalLimit() {
        return pingNormalLimit;
    }
    
    
    public boolean getShareEnabled(){
        return shareEnabled;
    }
    
    public void setShareEnabled(boolean enableShare) {
        // Not persisted; the default is false until this is called.
        shareEnabled = enableShare;
    }

    @Override
    public String toString() {
        // Leaves out the share, gamebox-login, ping and assist-item fields.
        return "GameInfo [gameName=" + gameName + ", pkgName=" + packageName + ", version=" + version
                + ", versionCode=" + versionCode + ", gameKey=" + gameKey + ", gameUnion=" + gameUnion
                + ", channel=" + channel + ", forumsID=" + forumsId + ", clientId=" + clientId
                + ", gameBoxId=" + gameBoxId + ", switchGameDetail=" + switchGameDetail
                + ", switchGameGift=" + switchGameGift + ", switchGameStrategy="
                + switchGameStrategy + ", switchGamePromote=" + switchGamePromote
                + ", autoupdateEnabled=" + autoupdateEnabled + ", assistantEnabled="
                + assistantEnabled + ", gzClientKey=" + gzClientKey + ", gzClientId=" + gzClientId
                + "]";
    }

}
