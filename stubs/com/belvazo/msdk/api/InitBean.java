/*
 * Stand-in for the aggregator host's init parameters (not part of this project).
 */
package com.belvazo.msdk.api;

public class InitBean {
    private String appid;
    private String appkey;
    private String gameName;
    private int landScape;
    private int debug;

    public InitBean(String appid, String appkey, String gameName, int landScape, int debug) {
        this.appid = appid;
        this.appkey = appkey;
        this.gameName = gameName;
        this.landScape = landScape;
        this.debug = debug;
    }

    public String getAppid() {
        return appid;
    }

    public String getAppkey() {
        return appkey;
    }

    public String getGameName() {
        return gameName;
    }

    public int getLandScape() {
        return landScape;
    }

    public int getDebug() {
        return debug;
    }
}
