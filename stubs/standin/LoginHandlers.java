/*
 * Stand-in for the sign-in calls (the login link, the sign-in page and its callback, the token refresh) (part of the server stand-in, see ServerStandIn).
 * Accounts are kept in memory by name; a sign-in issues a new state (the login ticket) for the
 * account, and the game box's refresh token is issued by refreshTokenFor.
 */
package standin;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class LoginHandlers {
    public static final String LINK = "/oauth/get_url.php";
    public static final String LOGIN_PAGE = "/oauth/login.php";
    public static final String CALLBACK = "/oauth/callback.php";
    public static final String REFRESH = "/oauth/refresh.php";

    /**
     * The page each link type ("type" sent to LINK) leads to, by path; other areas add theirs.
     */
    public final Map<String, String> linkPages = Collections.synchronizedMap(new HashMap<String, String>());

    // Accounts by name, issued states and refresh tokens (both to the account name)
    private final Map<String, JSONObject> accounts = Collections.synchronizedMap(new LinkedHashMap<String, JSONObject>());
    private final Map<String, String> states = Collections.synchronizedMap(new HashMap<String, String>());
    private final Map<String, String> refreshTokens = Collections.synchronizedMap(new HashMap<String, String>());
    private int nextUid = 100001;

    public LoginHandlers() {
        linkPages.put("login", LOGIN_PAGE);
        addAccount("player1");
        addAccount("player2");
    }

    /**
     * Adds an account that can sign in (activated and ID-checked, no phone, no VIP) and returns it;
     * its fields may be changed.
     */
    public synchronized JSONObject addAccount(String name) {
        try {
            int uid = nextUid++;
            JSONObject account = new JSONObject()
                    .put("username", name)
                    .put("nick", name)
                    .put("uid", String.valueOf(uid))
                    .put("suid", String.valueOf(uid + 800000))
                    .put("bindedphone", "")
                    .put("avatar_middle", "")
                    .put("account_type", "4399")
                    .put("activated", true)
                    .put("phone_bound", 0)
                    .put("id_checked", true)
                    .put("idcard_state", 1)
                    .put("vip_state", 0)
                    .put("vip_qq", "")
                    .put("vip_qq_name", "");
            accounts.put(name, account);
            return account;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public JSONObject account(String name) {
        return accounts.get(name);
    }

    /**
     * The account name a state was issued to, or null.
     */
    public String nameOfState(String state) {
        return state == null ? null : states.get(state);
    }

    /**
     * A refresh token of the account, as the game box holds after the user signed in there.
     */
    public String refreshTokenFor(String name) {
        String token = "rt" + UUID.randomUUID().toString().replace("-", "");
        refreshTokens.put(token, name);
        return token;
    }

    public void register(ServerStandIn server) {
        server.handle(LINK, new ServerStandIn.Handler() {
            @Override
            public Object handle(ServerStandIn.Request request) throws Exception {
                return link(request);
            }
        });
        server.handle(LOGIN_PAGE, new ServerStandIn.Handler() {
            @Override
            public Object handle(ServerStandIn.Request request) {
                return loginPage(request);
            }
        });
        server.handle(CALLBACK, new ServerStandIn.Handler() {
            @Override
            public Object handle(ServerStandIn.Request request) throws Exception {
                return callback(request);
            }
        });
        server.handle(REFRESH, new ServerStandIn.Handler() {
            @Override
            public Object handle(ServerStandIn.Request request) throws Exception {
                return refresh(request);
            }
        });
    }

    // The page of the link type, and the same page as the backup
    private JSONObject link(ServerStandIn.Request request) throws Exception {
        String page = request.param("type") == null ? null : linkPages.get(request.param("type"));
        if (page == null) {
            return ServerStandIn.answer(10010, "未知的链接类型");
        }
        String url = base(request) + page;
        if (request.param("state") != null) {
            url = url + "?state=" + URLEncoder.encode(request.param("state"), "UTF-8");
        }
        JSONObject result = new JSONObject()
                .put("url", url)
                .put("url_backup", url + (url.contains("?") ? "&" : "?") + "backup=1");
        return ServerStandIn.ok(result);
    }

    // The sign-in form: it posts the user name to the callback
    private String loginPage(ServerStandIn.Request request) {
        return "<html><head><meta charset=\"utf-8\"><title>登录</title></head><body>"
                + "<form method=\"post\" action=\"" + base(request) + CALLBACK + "\">"
                + "<input type=\"text\" name=\"username\" placeholder=\"用户名\">"
                + "<input type=\"submit\" value=\"登录\">"
                + "</form></body></html>";
    }

    // The callback page shows the answer {code, message, result: user} in its body
    private String callback(ServerStandIn.Request request) throws Exception {
        String name = request.param("username");
        JSONObject answer;
        if (name == null || name.trim().isEmpty()) {
            answer = ServerStandIn.answer(10001, "请输入用户名");
        } else if (!accounts.containsKey(name.trim())) {
            answer = ServerStandIn.answer(10002, "用户名不存在");
        } else {
            answer = ServerStandIn.ok(signIn(name.trim()));
        }
        String text = answer.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<html><head><meta charset=\"utf-8\"></head><body>" + text + "</body></html>";
    }

    // The game box's refresh token signs its account in again
    private JSONObject refresh(ServerStandIn.Request request) throws Exception {
        String name = request.param("refresh_token") == null ? null : refreshTokens.get(request.param("refresh_token"));
        if (name == null || !accounts.containsKey(name)) {
            return ServerStandIn.answer(10003, "登录已失效，请重新登录");
        }
        return ServerStandIn.ok(signIn(name));
    }

    // The user JSON of a new sign-in: the account plus a new state, code and access token
    private JSONObject signIn(String name) throws Exception {
        JSONObject user = new JSONObject(accounts.get(name).toString());
        String ticket = UUID.randomUUID().toString().replace("-", "");
        String state = user.getString("uid") + "|" + ticket;
        states.put(state, name);
        user.put("state", state)
                .put("code", ticket.substring(0, 8))
                .put("access_token", "at" + ticket.substring(8))
                .put("hello", "欢迎回来，" + user.optString("nick"));
        return user;
    }

    // The stand-in's own address as the SDK called it (with the test prefix when used)
    static String base(ServerStandIn.Request request) {
        List<String> host = request.headers.get("Host");
        return "http://" + (host == null || host.isEmpty() ? "127.0.0.1" : host.get(0))
                + (request.test ? ServerStandIn.TEST_PREFIX : "");
    }
}
