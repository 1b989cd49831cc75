package cn.m4399.operate.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.user.DeviceInfo;
import cn.m4399.operate.user.DeviceReport;
import cn.m4399.operate.user.NetworkEntry;
import cn.m4399.operate.user.TextPair;
import cn.m4399.operate.user.WifiInfo2;
import cn.m4399.recharge.utils.common.Logger;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Uploads a device report when the online config asks for collection: "app_list" sends the
 * installed applications, "info" the device, its network and the wifi around it.
 */
public class DeviceReporter {
    public static final String KIND_APP_LIST = "app_list";

    private String kind;

    public DeviceReporter(String kind) {
        this.kind = kind;
    }

    public void upload() {
        SdkContext ctx = SdkContext.getInstance();
        DeviceReport report = buildReport(ctx.getAppContext());

        RequestParams params = new RequestParams();
        params.put("type", kind);
        params.put("report", report.toString());
        params.put("device", ctx.getDeviceJson());

        new HttpClient().post(ApiUrls.deviceReportUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Logger.debug("Device report %s: %s", kind, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                Logger.debug("Device report %s failed: %d", kind, statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Logger.debug("Device report %s failed: %d", kind, statusCode);
            }
        });
    }

    private DeviceReport buildReport(Context context) {
        SdkContext ctx = SdkContext.getInstance();
        DeviceInfo deviceInfo = ctx.getDeviceInfo();

        DeviceReport report = new DeviceReport();
        report.setGameKey(ctx.getGameInfo().getGameKey());
        report.setUid(ctx.getUserInfo().getUid());
        report.setUdid(deviceInfo.getUdid());
        report.setImsi(deviceInfo.getImsi());
        report.setModel(deviceInfo.getModel());
        report.setSystemVersion(deviceInfo.getSystemVersion());
        report.setAndroidId(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

        if (KIND_APP_LIST.equals(kind)) {
            report.setApplications(getApplications(context));
        } else {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo connection = wifiManager.getConnectionInfo();
            if (connection != null) {
                report.setMac(connection.getMacAddress());
            }
            report.setNetwork(getNetwork(context, connection));
            report.setWifiInfos(getWifiInfos(wifiManager));
        }
        return report;
    }

    // Installed applications that are not part of the system, as (label, package)
    private List<TextPair> getApplications(Context context) {
        PackageManager pm = context.getPackageManager();
        List<TextPair> applications = new ArrayList<TextPair>();
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                applications.add(new TextPair(String.valueOf(pm.getApplicationLabel(info)), info.packageName));
            }
        }
        return applications;
    }

    private NetworkEntry getNetwork(Context context, WifiInfo connection) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        if (active == null || !active.isConnected()) {
            return null;
        }
        if (active.getType() == ConnectivityManager.TYPE_WIFI) {
            return new NetworkEntry("wifi", connection == null ? "" : connection.getSSID().replace("\"", ""));
        }
        return new NetworkEntry("mobile", active.getSubtypeName());
    }

    private List<WifiInfo2> getWifiInfos(WifiManager wifiManager) {
        List<WifiInfo2> wifiInfos = new ArrayList<WifiInfo2>();
        List<ScanResult> results = wifiManager.getScanResults();
        if (results != null) {
            for (ScanResult result : results) {
                wifiInfos.add(new WifiInfo2(result.SSID, result.BSSID, result.level));
            }
        }
        return wifiInfos;
    }
}
