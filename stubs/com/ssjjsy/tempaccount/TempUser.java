/*
 * Stand-in for the temp-account library's TempUser (com.ssjjsy.tempaccount): a temporary guest
 * account. Only the members the SDK calls.
 */
package com.ssjjsy.tempaccount;

public class TempUser {
    private String suid;
    private String packageInfo;

    public TempUser(String suid, String packageInfo) {
        this.suid = suid;
        this.packageInfo = packageInfo;
    }

    public String getSuid() {
        return suid;
    }

    // Set when the temp user already belongs to an installed package
    public String getPackageInfo() {
        return packageInfo;
    }

    @Override
    public String toString() {
        return "TempUser [suid=" + suid + ", packageInfo=" + packageInfo + "]";
    }
}
