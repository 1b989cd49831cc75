/*
 * Copies four personal fields from a JSON object at construction, each defaulting to an empty
 * string when its key is absent, and exposes them read-only.
 */
package cn.m4399.operate.user;

import org.json.JSONObject;

public class PersonalInfo {
    private String realname;
    private String birthday;
    private String qq;
    private String phone;

    /**
     * extInfo must be non-null, otherwise the first optString call throws NullPointerException.
     */
    public PersonalInfo(JSONObject extInfo) {
        realname = extInfo.optString("personal_realname", "");
        birthday = extInfo.optString("personal_birthday", "");
        qq = extInfo.optString("personal_qq", "");
        phone = extInfo.optString("personal_phone", "");
    }

    public String getRealname() {
        return realname;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getPhone() {
        return phone;
    }

    public String getQq() {
        return qq;
    }
}
