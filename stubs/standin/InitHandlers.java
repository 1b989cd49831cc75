/*
 * Stand-in for the server calls of the SDK's init path (part of the server stand-in, see
 * ServerStandIn): the online config, the update check and its files, the device report, the
 * play-time collection, the click statistics and the crash-log upload.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import io.sigpipe.jbsdiff.Diff;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class InitHandlers {
    public static final String GAME_CONF = "/sdk/game_conf.php";
    public static final String UPDATE_CHECK = "/sdk/update_check.php";
    public static final String DEVICE_REPORT = "/sdk/device_report.php";
    public static final String COLLECT = "/sdk/collect.php";
    public static final String STATISTICS = "/sdk/statistics.php";
    public static final String REPORT_INDEX = "/sdk/report_index.php";
    public static final String UPDATE_APK = "/sdk/update_apk.php";
    public static final String UPDATE_PATCH = "/sdk/update_patch.php";

    /**
     * The parts of the online config; tests may change them before init. game_name is filled in
     * from the game key sent when it is empty.
     */
    public final JSONObject operateConfig;
    public final JSONObject popwindowConfig;
    public final JSONObject payConfig;

    /**
     * The newest version of the game; 0 means "the version the game sends", i.e. no update.
     */
    public volatile int latestVersionCode = 0;
    public volatile String latestVersion = "";
    /**
     * The newest version's apk file, the installed apk that a patch from it applies to (null: a
     * full upgrade only), whether the update is forced and its description; the check answers
     * with their sizes and md5s and links to them.
     */
    public volatile byte[] latestApk = new byte[64 * 1024];
    public volatile byte[] baseApk = null;
    public volatile boolean latestCompel = false;
    public volatile String latestInfo = "";

    /**
     * What the report calls accepted: the device reports, the crash logs, the play-time durations
     * and the statistics events.
     */
    public final List<String> deviceReports = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> crashLogs = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> playTimes = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public InitHandlers() {
        try {
            operateConfig = new JSONObject()
                    .put("game_mt_state", 0)
                    .put("game_mt_title", "")
                    .put("game_mt_content", "")
                    .put("game_mt_cancelable", 1)
                    .put("game_union", "1001")
                    .put("game_client_id", "2001")
                    .put("game_name", "")
                    .put("guangzhou_client_id", "")
                    .put("guangzhou_client_key", "")
                    .put("switch_auto_update", 1)
                    .put("switch_gamebox_auth_login", 1)
                    .put("game_ping_address", "127.0.0.1")
                    .put("game_ping_threshold", "100;300")
                    .put("game_share_switch", 1)
                    .put("collect_switch", 0);
            popwindowConfig = new JSONObject()
                    .put("game_forums_id", "0")
                    .put("gamestore_download_url", "")
                    .put("game_box_id", "-1")
                    .put("game_assist_items", new JSONArray())
                    .put("game_assist_enabled", 0);
            JSONObject channels = new JSONObject()
                    .put("68", channel("支付宝", 1, "1-50000"))
                    .put("72", channel("微信", 2, "1-50000"));
            payConfig = new JSONObject()
                    .put("channels", channels)
                    .put("default_channel", 68)
                    .put("currency", new JSONObject().put("name", "游戏币").put("rate", 10))
                    .put("iab_id", 0)
                    .put("iab_key", "")
                    .put("mode", 0)
                    .put("min_amount", 1)
                    .put("prod", false);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject channel(String name, int rank, String allowMoney) throws Exception {
        return new JSONObject()
                .put("sdk_name", name)
                .put("name", name)
                .put("sdk_rank", rank)
                .put("ico_url", "")
                .put("sdk_hand_money", 0)
                .put("sdk_allow_money", allowMoney)
                .put("shutdown", "")
                .put("starttime", "")
                .put("endtime", "")
                .put("introduction", "")
                .put("sdk_pay_type", 1)
                .put("tip", "")
                .put("intro", "")
                .put("helpurl", "")
                .put("sdk_finish_time", 15)
                .put("stat", 1)
                .put("coupon", "0");
    }

    void register(ServerStandIn server) {
        server.handle(GAME_CONF, new ServerStandIn.Handler() {
            @Override
            public Object handle(ServerStandIn.Request request) throws Exception {
                return gameConf(request);
            }
        });
        server.handle(UPDATE_CHECK, new ServerStandIn.Handler() {
            @Override
            public Object handle(ServerStandIn.Request request) throws Exception {
                return updateCheck(request);
            }
        });
        server.handle(UPDATE_APK, new ServerStandIn.Handler() {
            @Override
            public Object handle(ServerStandIn.Request request) {
                return latestVersionCode == 0 ? null : latestApk;
            }
        });
        server.handle(UPDATE_PATCH, new ServerStandIn.Handler() {
            @Override
            public Object handle(ServerStandIn.Request request) throws Exception {
                return latestVersionCode == 0 ? null : patch();
            }
        });
        server.handle(DEVICE_REPORT, new ServerStandIn.Handler() {
            @Override
            public Object handle(ServerStandIn.Request request) {
                return accept(request, deviceReports, "report", "type", "device");
            }
        });
        server.handle(COLLECT, new ServerStandIn.Handler() {
            @Override
            public Object handle(ServerStandIn.Request request) {
                return accept(request, playTimes, "duration", "device", "state");
            }
        });
        server.handle(STATISTICS, new ServerStandIn.Handler() {
            @Override
            public Object handle(ServerStandIn.Request request) {
                // device and state are sent only once the SDK knows the game and the user
                return accept(request, events, "event");
            }
        });
        server.handle(REPORT_INDEX, new ServerStandIn.Handler() {
            @Override
            public Object handle(ServerStandIn.Request request) {
                // the raw crash log: its header from device_id to error_msg, then the stack trace
                String log = request.body;
                if (!log.startsWith("device_id=") || !log.contains("\napp_game_key=") || !log.contains("\nerror_msg=")) {
                    // the uploader counts only a JSON answer as received
                    return "bad crash log";
                }
                crashLogs.add(log);
                return ServerStandIn.answer(200, "success");
            }
        });
    }

    /**
     * Keeps the first field when all the fields were sent and the JSON ones (device, report)
     * parse as JSON; answers 10001 otherwise.
     */
    private static JSONObject accept(ServerStandIn.Request request, List<String> kept, String... fields) {
        for (String field : fields) {
            if (request.param(field) == null) {
                return ServerStandIn.answer(10001, "missing " + field);
            }
        }
        for (String field : new String[]{"device", "report"}) {
            try {
                if (request.param(field) != null) {
                    new JSONObject(request.param(field));
                }
            } catch (Exception e) {
                return ServerStandIn.answer(10001, "bad " + field);
            }
        }
        kept.add(request.param(fields[0]));
        return ServerStandIn.answer(200, "success");
    }

    // The config of the game whose key the device JSON names
    private JSONObject gameConf(ServerStandIn.Request request) throws Exception {
        String gameKey = request.device().optString("GAME_KEY");
        if (gameKey.isEmpty()) {
            return ServerStandIn.answer(10001, "missing game key");
        }
        JSONObject operate = new JSONObject(operateConfig.toString());
        if (operate.optString("game_name").isEmpty()) {
            operate.put("game_name", "游戏" + gameKey);
        }
        JSONObject result = new JSONObject()
                .put("operate_config", operate)
                .put("popwindow_config", new JSONObject(popwindowConfig.toString()))
                .put("pay_config", new JSONObject(payConfig.toString()));
        return ServerStandIn.ok(result);
    }

    /**
     * The bsdiff patch from the installed apk to the newest one; null when there is no base.
     */
    private byte[] patch() throws Exception {
        byte[] base = baseApk;
        if (base == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Diff.diff(base, latestApk, out);
        return out.toByteArray();
    }

    // 10501 when the game is up to date, 200 with the new version otherwise
    private JSONObject updateCheck(ServerStandIn.Request request) throws Exception {
        int versionCode = Integer.parseInt(request.param("versioncode") == null ? "0" : request.param("versioncode"));
        if (latestVersionCode <= versionCode) {
            return ServerStandIn.answer(10501, "no update");
        }
        JSONObject result = new JSONObject()
                .put("id", request.param("gamekey"))
                .put("packag", request.param("packag"))
                .put("version", latestVersion)
                .put("versioncode", latestVersionCode)
                .put("dateline", (int) (System.currentTimeMillis() / 1000))
                .put("is_compel", latestCompel ? 1 : 0)
                .put("update_info", latestInfo)
                .put("md5_file", md5(latestApk))
                .put("size", megabytes(latestApk))
                .put("size_byte", latestApk.length)
                .put("downurl", url(request, UPDATE_APK));
        byte[] patch = patch();
        result.put("patch", patch == null ? "" : url(request, UPDATE_PATCH))
                .put("patchSize", patch == null ? "" : megabytes(patch))
                .put("patchMd5", patch == null ? "" : md5(patch));
        return ServerStandIn.ok(result);
    }

    // A link to a path of this server, as the request reached it
    private static String url(ServerStandIn.Request request, String path) {
        String host = request.headers.get("Host").get(0);
        return "http://" + host + (request.test ? ServerStandIn.TEST_PREFIX : "") + path;
    }

    // Size in megabytes as the SDK reads it, e.g. "0.06"
    private static String megabytes(byte[] bytes) {
        return String.format(Locale.US, "%.2f", bytes.length / (1024f * 1024f));
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
