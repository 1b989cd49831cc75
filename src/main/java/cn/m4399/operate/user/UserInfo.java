/*
 * Keeps the logged-in account's fields in memory and mirrors most of them into SdkContext's
 * property store, from which the constructor reloads them. The JSON update methods overwrite
 * fields from a response and persist them all at once through toMap, while the individual setters
 * persist only their own key. clearUser saves the current login fields into a backup before
 * blanking them, and restoreUser copies that backup back into memory. prepareTempAccount creates
 * the LocalStore that updateFromJson needs to refresh suid and that getEffectiveSuid reads.
 */
package cn.m4399.operate.user;

import android.Manifest;
import android.annotation.SuppressLint;
import android.text.TextUtils;

import cn.m4399.common.ApiResult;
import cn.m4399.common.ResultCallback;
import cn.m4399.common.permission.PermissionCallback;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.config.LocalStore;
import cn.m4399.operate.config.SdkContext;
import cn.m4399.recharge.utils.common.Convert;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

import com.ssjjsy.tempaccount.OnGetTempUserCallBack;
import com.ssjjsy.tempaccount.TempUser;
import com.ssjjsy.tempaccount.TempUserManager;

import java.util.HashMap;

import org.json.JSONObject;

/** User data. */
public class UserInfo {
    // 玩家昵称
    private String nick;
    // 玩家帐号
    private String name;
    /**
     * state and code are reloaded from cache, replaced or merged by the JSON update methods, and
     * blanked by clearUser. backupUser treats an empty state as no account worth saving.
     */
    private String state;
    private String code;
    private String uid;
    // 绑定的手机号码
    private String bindedPhone;
    // 当前服务器
    private String server;
    // 当前玩家自定义的头像信息
    private String avatar;
    // 登录验证信息
    private String accessToken;
    // 账户类型
    private String accountType;
    // 公主号
    private String suid;
    // 问候的话
    private String hello;
    // 身份验证
    private boolean idChecked;
    // 实名认证状态
    private int idcardState;
    // 激活状态
    private boolean activated;
    // 是否绑定手机
    private int phoneBound;

    // VIP dots
    public static String popKeySuffix = "VIP_DOT_POP_KEY_SUFFIX", percenterKeySuffix = "VIP_DOT_PERCENTER_SUFFIX";

    // vip信息
    private int vipState;
    /**
     * vipQq and vipQqName are neither read by the constructor nor written by toMap, so they stay
     * null until a JSON update method sets them.
     */
    private String vipQq;
    private String vipQqName;
    // For recover near user info
    private UserInfo backup;
    // Temp account store.
    private LocalStore tempAccount;


    /**
     * Returns a User built by toUserSnapshot rather than a UserInfo, so callers must cast the
     * result to User.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return toUserSnapshot();
    }

    /**
     * Each key read here matches one written by toMap, so a new instance reloads the last
     * persisted account. avatar and hello start empty because they are not persisted.
     */
    public UserInfo() {
        // Retrieve cached user info.
        SdkContext ctx = SdkContext.getInstance();
        state = ctx.get("state", "");
        code = ctx.get("code", "");
        name = ctx.get("USER_NAME", "");
        nick = ctx.get("NICK", "");
        uid = ctx.get("UID", "");

        bindedPhone = ctx.get("bindedphone", "");
        server = ctx.get("SERVER_SERIAL", "");

        avatar = "";
        accessToken = ctx.get("access_token", "");
        // Goes through setAccountType, so the cached value is normalized and written back. An
        // empty cache becomes "unknow".
        setAccountType(ctx.get("account_type", ""));
        suid = ctx.get("suid", "-1");
        hello = "";
        idChecked = Boolean.parseBoolean(ctx.get("id_checked", "false"));
        // A cached idcard_state, phone_bound or vip_state that is not an integer makes
        // Integer.parseInt throw NumberFormatException.
        idcardState = Integer.parseInt(ctx.get("idcard_state", "0"));
        activated = Boolean.parseBoolean(ctx.get("activated", "false"));
        phoneBound = Integer.parseInt(ctx.get("phone_bound", "-1"));
        vipState = Integer.parseInt(ctx.get("vip_state", "0"));
    }

    /**
     * JSONObject.isNull is true both for a missing key and for an explicit JSON null, so either
     * case falls back to username. For example, {"username":"a","nick":null} yields "a".
     */
    private String pickNick(JSONObject extInfo) {
        if (extInfo.isNull("nick")) {
            return extInfo.optString("username", "");
        }
        return extInfo.optString("nick", "");
    }

    /**
     * Update user data from json.
     *
     * @param extInfo The user json.
     */
    public UserInfo updateFromJson(JSONObject extInfo) {
        // Replaces every field from the response, using fixed defaults for missing keys instead of
        // keeping old values. accountType is stored as given, without normalization.
        this.state = extInfo.optString("state", "");
        this.code = extInfo.optString("code", "");
        this.name = extInfo.optString("username", "");
        this.nick = pickNick(extInfo);
        this.uid = extInfo.optString("uid", "");
        this.bindedPhone = extInfo.optString("bindedphone", "");
        this.avatar = extInfo.optString("avatar_middle", "");
        this.hello = extInfo.optString("hello", "");
        this.accessToken = extInfo.optString("access_token", "");
        this.accountType = extInfo.optString("account_type", "4399");
        // Every full update resets server to "0", which drops any earlier setServer value in
        // memory and, through toMap, in the cache.
        this.server = "0";
        this.activated = extInfo.optBoolean("activated", false);
        this.phoneBound = extInfo.optInt("phone_bound", -1);
        this.idChecked = extInfo.optBoolean("id_checked", false);
        this.idcardState = extInfo.optInt("idcard_state", 0);
        this.vipState = extInfo.optInt("vip_state", 0);
        this.vipQq = extInfo.optString("vip_qq", "");
        this.vipQqName = extInfo.optString("vip_qq_name", "");

        // suid is taken from the response only once prepareTempAccount has created tempAccount.
        // Otherwise the previous suid is kept.
        if (tempAccount != null) {
            String oldTempUid = tempAccount.getSuid();

            this.suid = extInfo.optString("suid", "");
            // When the account's suid matches the stored temp suid, the package flag is set, which
            // makes getEffectiveSuid return this account's suid instead of the temp one.
            if (TextUtils.equals(suid, oldTempUid)) {
                tempAccount.setPackageFlag(true);
            }
        }

        // Persisting after all assignments writes this call's values as one batch.
        SdkContext.getInstance().putProperties(toMap());

        return this;
    }

    /**
     * Same as updateFromJson except that accountType is forced and that server and suid are left
     * as they were.
     */
    public UserInfo updateFromJsonAs4399(JSONObject extInfo) {
        this.state = extInfo.optString("state", "");
        this.code = extInfo.optString("code", "");
        this.name = extInfo.optString("username", "");
        this.nick = pickNick(extInfo);
        this.uid = extInfo.optString("uid", "");
        this.bindedPhone = extInfo.optString("bindedphone", "");
        this.avatar = extInfo.optString("avatar_middle", "");
        this.hello = extInfo.optString("hello", "");
        this.accessToken = extInfo.optString("access_token", "");
        this.accountType = "4399";
        this.activated = extInfo.optBoolean("activated", false);
        this.phoneBound = extInfo.optInt("phone_bound", -1);
        this.idChecked = extInfo.optBoolean("id_checked", false);
        this.idcardState = extInfo.optInt("idcard_state", 0);
        this.vipState = extInfo.optInt("vip_state", 0);
        this.vipQq = extInfo.optString("vip_qq", "");
        this.vipQqName = extInfo.optString("vip_qq_name", "");

        SdkContext.getInstance().putProperties(toMap());

        return this;
    }

    /**
     * The second step re-normalizes accountType and persists it again, replacing the value
     * updateFromJson stored. accountType must be non-null because normalization lowercases it.
     */
    public UserInfo updateFromJsonFor(JSONObject extInfo, String accountType) {
        updateFromJson(extInfo);
        setAccountType(accountType);

        return this;
    }

    /**
     * Merge user data from json, keeping the old state and code if missing.
     *
     * @param extInfo The user json.
     */
    public UserInfo mergeFromJson(JSONObject extInfo) {
        // Only state and code fall back to their current values. Every other field is overwritten,
        // missing keys become defaults, and nick is read directly without the username fallback.
        this.state = extInfo.optString("state", this.state);
        this.code = extInfo.optString("code", this.code);
        this.nick = extInfo.optString("nick", "");
        // optString without a fallback gives an empty string when uid is absent.
        this.uid = extInfo.optString("uid");
        // Unlike updateFromJson, suid is replaced here whether or not tempAccount exists.
        this.suid = extInfo.optString("suid", "");
        this.bindedPhone = extInfo.optString("bindedphone", "");
        this.name = extInfo.optString("username", "");
        this.avatar = extInfo.optString("avatar_middle", "");
        this.hello = extInfo.optString("hello", "");
        this.accessToken = extInfo.optString("access_token", "");
        this.accountType = extInfo.optString("account_type", "4399");
        this.activated = extInfo.optBoolean("activated", false);
        this.phoneBound = extInfo.optInt("phone_bound", -1);
        this.idChecked = extInfo.optBoolean("id_checked", false);
        this.idcardState = extInfo.optInt("idcard_state", 0);
        this.vipState = extInfo.optInt("vip_state", 0);
        this.vipQq = extInfo.optString("vip_qq", "");
        this.vipQqName = extInfo.optString("vip_qq_name", "");

        SdkContext.getInstance().putProperties(toMap());

        return this;
    }

    /**
     * Clear the user data in memory and disk.
     */
    public UserInfo clearUser() {
        // Back up the current user for restoring.
        backupUser();

        // backupUser has to run before these assignments because it copies the live fields and
        // skips when state is already empty. Only the eleven login fields are cleared. suid and
        // the status flags stay in memory and are persisted again by toMap below.
        state = "";
        code = "";
        name = "";
        nick = "";
        uid = "";
        bindedPhone = "";
        server = "0";
        avatar = "";
        hello = "";
        accessToken = "";
        accountType = "";

        // getAccountType turns the cleared type into "unknow", so that is what the cache receives
        // for account_type.
        SdkContext.getInstance().putProperties(toMap());

        return this;
    }

    /**
     * Backup user info.
     */
    private void backupUser() {
        // An empty state means nothing is logged in, so an earlier backup is kept instead of being
        // replaced by a blank one. For example, calling clearUser twice still leaves the first
        // account restorable.
        if (TextUtils.isEmpty(state)) {
            return;
        }

        // The new instance first loads every field from the cache, then its eleven login fields
        // are overwritten with the live values.
        backup = new UserInfo();
        backup.state = state;
        backup.code = code;
        backup.name = name;
        backup.nick = nick;
        backup.uid = uid;
        backup.bindedPhone = bindedPhone;
        backup.server = server;
        backup.avatar = avatar;
        backup.hello = hello;
        backup.accessToken = accessToken;
        backup.accountType = accountType;
    }

    /**
     * Restore user info.
     */
    public void restoreUser() {
        // Copies the same eleven fields back but does not persist them. The backup stays set, so
        // it can be restored again.
        if (backup == null) {
            return;
        }

        state = backup.state;
        code = backup.code;
        name = backup.name;
        nick = backup.nick;
        uid = backup.uid;
        bindedPhone = backup.bindedPhone;
        server = backup.server;
        avatar = backup.avatar;
        hello = backup.hello;
        accessToken = backup.accessToken;
        accountType = backup.accountType;
    }

    /**
     * Check account type string robustly.
     */
    @SuppressLint("DefaultLocale")
    private String normalizeAccountType(String accountType) {
        // The comparison ignores case, using the default locale, so "QQ" becomes "qq". Anything
        // other than the three known values, including an empty string, becomes "unknow". A null
        // argument throws NullPointerException.
        return accountType.toLowerCase().equals("4399") ? "4399"
                : accountType.toLowerCase().equals("qq") ? "qq"
                : accountType.toLowerCase().equals("weibo") ? "weibo"
                : "unknow";
    }

    public void prepareTempAccount(final ResultCallback callback) {
        // tempAccount is assigned before the permission request, so it is non-null as soon as this
        // method returns.
        tempAccount = new LocalStore();

        SdkContext.getInstance().getPermissionManager().requestPermission(SdkContext.getInstance().getAppContext(), new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        final String suid = tempAccount.getSuid();
                        // A stored suid of "" or "-1" means there is no usable temp account, so
                        // one is fetched. Otherwise the stored one is reused.
                        if (TextUtils.isEmpty(suid) || "-1".equals(suid)) {
                            fetchTempUser();
                        }

                        // Success is reported whether or not a fetch was started, without
                        // depending on its result. On denial the game quits and callback is never
                        // invoked.
                        callback.onResult(new ApiResult(0, true, ""));
                    }

                    @Override
                    public void onDenied() {
                        // Quit game if failed to grant permission.
                        SdkContext.getInstance().quitGame();
                    }
                },
                ResourceUtils.getString("m4399_rationale_storage_permission_for_config"),
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    // Fetch temp information.
    private void fetchTempUser() {
        // Every outcome writes a suid to tempAccount. It is "0" when there is no temp user, "0"
        // plus the package flag when the temp user carries package info, the temp user's suid
        // otherwise, and "-1" on failure or cancel, which makes the next prepareTempAccount fetch
        // again.
        OnGetTempUserCallBack tempUserCallBack = new OnGetTempUserCallBack() {
            @Override
            public void onSucceed(TempUser tempUser) {
                if (tempUser == null) {
                    tempAccount.setSuid("0");
                } else if (!TextUtils.isEmpty(tempUser.getPackageInfo())) {
                    tempAccount.setSuid("0");
                    tempAccount.setPackageFlag(true);
                } else {
                    String oldTempUid = tempAccount.getSuid();
                    String suid = tempUser.getSuid();
                    // The package flag is cleared only when a different non-null suid arrives, so
                    // a repeat of the same temp suid keeps whatever flag updateFromJson set.
                    if (suid != null && !suid.equals(oldTempUid)) {
                        tempAccount.setPackageFlag(false);
                    }

                    tempAccount.setSuid(tempUser.getSuid());
                }

                Logger.debug("OnGetTempUserCallBack, onSucceed: " + tempUser);
            }


            @Override
            public void onFailed(int code, String msg) {
                // Disable temp account.
                tempAccount.setSuid("-1");
                Logger.debug("OnGetTempUserCallBack, onFailed: [" + code + ", " + msg + "]");
            }

            @Override
            public void onCancel() {
                // Disable temp account.
                tempAccount.setSuid("-1");
                Logger.debug("OnGetTempUserCallBack, onCacel...");
            }
        };
        // Get a temp account by sdk.
        TempUserManager.setGameKey(OperateCenter.getInstance().getConfig().getGameKey());
        TempUserManager.setDebug(false);
        TempUserManager.getTempUser(
                SdkContext.getInstance().getAppContext(), 30 * 1000, tempUserCallBack);
    }

    /**
     * Get effective suid.
     * <p/>
     * Picks the suid from tempAccount unless its package flag is set,
     * otherwise the user's suid.
     */
    public String getEffectiveSuid() {
        // Returns "" unless hasGuangzhouClient() is true. In that case tempAccount must be
        // non-null, so prepareTempAccount has to run first. Without the package flag the temp suid
        // wins. With it, the account's suid is used, or "" if that is null. For example, temp suid
        // "0" with the flag set and account suid "77" yields "77".
        String suid = "";
        if (SdkContext.getInstance().getGameInfo().hasGuangzhouClient()) {
            suid = tempAccount.getSuid();
            if (!tempAccount.isPackageFlagSet()) {
                return suid;
            }
            suid = getSuid();
            if (suid != null) {
                return suid;
            }
        }
        return "";
    }

    /**
     * toUser, toUserCopy and toUserSnapshot build the same User from the same ten values. Only the
     * snapshot reads suid through the synchronized getter.
     */
    public User toUser() {
        return new User(
                uid, suid, name, nick, state, activated,
                phoneBound, idChecked, bindedPhone, vipState);
    }

    public String getState() {
        return state;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getNick() {
        return nick;
    }

    public String getUid() {
        return uid;
    }

    public String getBindedPhone() {
        return bindedPhone;
    }

    public String getServer() {
        return server;
    }

    /**
     * The setters here update memory and immediately write their single cache key, unlike the JSON
     * updates, which write everything through toMap.
     */
    public void setServer(String server) {
        this.server = server;
        SdkContext.getInstance().setProperty("SERVER_SERIAL", server);
    }

    public User toUserCopy() {
        return new User(uid, suid, name, nick, state, activated, phoneBound, idChecked, bindedPhone, vipState);
    }

    public String getAvatar() {
        return avatar;
    }

    public String getHello() {
        return hello;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAccountType() {
        // An empty or null type reads as "unknow", which is also what toMap stores.
        return Convert.isEmpty(accountType) ? "unknow" : accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = normalizeAccountType(accountType);
        SdkContext.getInstance().setProperty("account_type", this.accountType);
    }

    public final synchronized String getSuid() {
        return suid;
    }

    /**
     * Keys match the ones the constructor reads back. The VIP QQ fields and avatar are not
     * included, so they start empty after a restart.
     */
    public HashMap<String, String> toMap() {
        // Boolean and int fields are stored as their string forms, such as phoneBound -1 as "-1",
        // which the constructor's parse calls read back.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("USER_NAME", getName());
        map.put("NICK", getNick());
        map.put("UID", getUid());
        map.put("suid", getSuid());
        map.put("state", getState());
        map.put("code", getCode());
        map.put("bindedphone", getBindedPhone());
        map.put("access_token", getAccessToken());
        map.put("account_type", getAccountType());
        map.put("SERVER_SERIAL", getServer());
        map.put("id_checked", "" + isIdChecked());
        map.put("idcard_state", "" + getIdcardState());
        map.put("phone_bound", "" + getPhoneBound());
        map.put("activated", "" + isActivated());
        map.put("vip_state", "" + getVipState());
        return map;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("UserInfo [");
        sb.append("state=").append(state);
        sb.append(", code=").append(code);
        sb.append(", name=").append(name);
        sb.append(", nick=").append(nick);
        sb.append(", uid=").append(uid);
        sb.append(", bindedPhone=").append(bindedPhone);
        sb.append(", server=").append(server);
        sb.append(", avatar=").append(avatar);
        sb.append(", accessToken=").append(accessToken);
        sb.append(", accountType=").append(accountType);
        // In this output the suid is labelled gzUid.
        sb.append(", gzUid=").append(suid);
        sb.append("]");
        return sb.toString();
    }

    public boolean isActivated() {
        return activated;
    }

    public boolean isIdChecked() {
        return idChecked;
    }

    public int getIdcardState() {
        return idcardState;
    }

    public void setPhoneBound(int phoneBound) {
        this.phoneBound = phoneBound;
        SdkContext.getInstance().setProperty("phone_bound", "" + phoneBound);
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
        SdkContext.getInstance().setProperty("activated", "" + activated);
    }

    public void setIdChecked(boolean idChecked) {
        this.idChecked = idChecked;
        SdkContext.getInstance().setProperty("id_checked", "" + idChecked);
    }

    public void setIdcardState(int idcardState) {
        this.idcardState = idcardState;
        SdkContext.getInstance().setProperty("idcard_state", "" + idcardState);
    }

    public String getVipQq() {
        return vipQq;
    }

    public int getVipState() {
        return vipState;
    }

    public void setVipState(int vipState) {
        this.vipState = vipState;
        SdkContext.getInstance().setProperty("vip_state", "" + vipState);
    }

    public String getVipQqName() {
        return vipQqName;
    }

    public int getPhoneBound() {
        return phoneBound;
    }

    public User toUserSnapshot() {
        return new User(
                getUid(), getSuid(), getName(), getNick(), getState(),
                isActivated(), getPhoneBound(), isIdChecked(), getBindedPhone(), getVipState());
    }

    public void setPercenterDotShown(boolean flag) {
        // Keys are per account: the account name is put in front of the suffix, so name "abc"
        // gives "abcVIP_DOT_PERCENTER_SUFFIX". After clearUser empties name, every account shares
        // the bare suffix key.
        SdkContext.getInstance().setProperty(name + percenterKeySuffix, "" + flag);
    }

    public boolean isPercenterDotShown() {
        // Reads false when the key was never written.
        return Boolean.parseBoolean(
                SdkContext.getInstance().get(name + percenterKeySuffix, "false"));
    }

    public void setPopDotShown(boolean flag) {
        // Uses the same per-name key scheme, with the pop suffix.
        SdkContext.getInstance().setProperty(name + popKeySuffix, "" + flag);
    }

    public boolean isPopDotShown() {
        return Boolean.parseBoolean(
                SdkContext.getInstance().get(name + popKeySuffix, "false"));
    }
}
