/*
 * Collects device identifiers, OS details, the current network, nearby Wi-Fi entries and installed
 * applications through setters, then serializes them into a JSON object string in toString. The
 * string is built by hand. The eight scalar fields are always emitted. currentNet, wifiInfos and
 * applications appear only when they are set and, for the lists, non-empty. Values are
 * concatenated as they are, so a field that was never set appears as the quoted text null.
 */
package cn.m4399.operate.user;

import java.util.List;

/**
 * Class for user device report.
 */

public class DeviceReport {
    /**
     * Each entry becomes one object with ssid, bssid and level inside the wifiInfos array.
     */
    private List<WifiInfo2> wifiInfos;
    /**
     * Each pair's key is written as appName and its value as appPkg.
     */
    private List<TextPair> applications;

    public void setGameKey(String gameKey) {
        this.gameKey = gameKey;
    }

    private String gameKey;
    private String uid;
    private String udid;
    private String mac;
    private String imsi;
    private String androidId;
    private String systemVersion;
    private String model;
    private NetworkEntry network;

    public DeviceReport() {
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public void setWifiInfos(List<WifiInfo2> wifiInfos) {
        this.wifiInfos = wifiInfos;
    }

    public void setApplications(List<TextPair> applications) {
        this.applications = applications;
    }


    public void setSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
    }


    public void setModel(String model) {
        this.model = model;
    }

    public void setNetwork(NetworkEntry network) {
        this.network = network;
    }

    @Override
    public String toString() {
        StringBuilder reportJson = new StringBuilder();
        // The scalar fields are written in a fixed order. The last one has no trailing comma, so
        // each optional section below starts with its own leading comma.
        reportJson.append("{")
                .append("\"uid\":\"" + uid + "\",")
                .append("\"udid\":\"" + udid + "\",")
                .append("\"gameKey\":\"" + gameKey + "\",")
                .append("\"mac\":\"" + mac + "\",")
                .append("\"imsi\":\"" + imsi + "\",")
                .append("\"androidId\":\"" + androidId + "\",")
                .append("\"model\":\"" + model + "\",")
                .append("\"systemVersion\":\"" + systemVersion + "\"");
        // currentNet is left out entirely when no network was set.
        if (network != null) {
            reportJson.append(",\"currentNet\":{")
                    .append("\"type\":\"" + network.getType() + "\",")
                    .append("\"name\":\"" + network.getName() + "\"}");
        }

        if (wifiInfos != null && wifiInfos.size() > 0) {
            reportJson.append(",\"wifiInfos\":[");
            // The closing brace gets a comma only when i is not the last index. With two entries,
            // i=0 ends with "}," and i=1 with "}", so the array stays valid.
            for (int i = 0; i < wifiInfos.size(); i++) {
                reportJson.append("{\"ssid\":\"" + wifiInfos.get(i).getSsid() + "\",")
                        .append("\"bssid\":\"" + wifiInfos.get(i).getBssid() + "\",")
                        .append("\"level\":\"" + wifiInfos.get(i).getLevel() + (i < wifiInfos.size() - 1 ? "\"}," : "\"}"));
            }
            reportJson.append("]");
        }

        // A null or empty list leaves out the applications key instead of writing an empty array.
        if (applications != null && applications.size() > 0) {
            reportJson.append(",\"applications\":[");
            for (int i = 0; i < applications.size(); i++) {
                reportJson.append("{\"appName\":\"" + applications.get(i).getKey() + "\",")
                        .append("\"appPkg\":\"" + applications.get(i).getValue() + (i < applications.size() - 1 ? "\"}," : "\"}"));
            }
            reportJson.append("]");
        }

        reportJson.append("}");
        return reportJson.toString();
    }

}
