/*
 * Holds one scanned Wi-Fi network's name, hardware address and signal level, all set once in the
 * constructor. DeviceReport reads them to serialize its wifiInfos array.
 */
package cn.m4399.operate.user;

/**
 * Class for user Wifi information.
 */

public class WifiInfo2 {
    private String ssid;
    private String bssid;
    private int level;

    public WifiInfo2(String ssid, String bssid, int level) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.level = level;
    }

    public String getSsid() {
        return ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public int getLevel() {
        return level;
    }
}
