/*
 * Stand-in for the user centre's calls (links, recommendations, the message dot) (part of the server stand-in, see ServerStandIn).
 * The links (gameGetUrl here, oauthGetUrl through LoginHandlers.linkPages) lead to small pages
 * served here: the message centre, the feedback form, the bind-phone and change-password forms.
 * The message dot is BallHandlers' COMPLAINT_NEW, the coin balance PayHandlers' YOUBI_BALANCE.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserCenterHandlers {
    public static final String GAME_LINK = "/sdk/get_url.php";
    public static final String RECOMMEND = "/sdk/recommend_index.php";
    public static final String USER_INFO = "/oauth/user_info.php";
    public static final String MESSAGE_PAGE = "/sdk/message.html";
    public static final String COMPLAINT_PAGE = "/sdk/complaint.html";
    public static final String BIND_PHONE_PAGE = "/oauth/bind_phone.html";
    public static final String CHANGE_PASSWORD_PAGE = "/oauth/change_password.html";

    /**
     * The page each link type ("type" sent to GAME_LINK) leads to, by path.
     */
    public final Map<String, String> linkPages = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * The feedback the users sent ("name: text"), and the new passwords by account name.
     */
    public final List<String> complaints = Collections.synchronizedList(new ArrayList<String>());
    public final Map<String, String> passwords = Collections.synchronizedMap(new HashMap<String, String>());

    // The recommendations of each game (by game key)
    private final Map<String, JSONObject> recommends = Collections.synchronizedMap(new HashMap<String, JSONObject>());
    private LoginHandlers login;

    public UserCenterHandlers() {
        linkPages.put("complaint_list", MESSAGE_PAGE);
        linkPages.put("complaint_add", COMPLAINT_PAGE);
    }

    /**
     * The recommendations of the game, which may be changed: vedio_list [{name, picture_url,
     * link}], recommend_list [{name, picture_url, download_link, detail_url}], recommend_reason and
     * the game_assist_* links (an empty one hides its entry). A new game has none.
     */
    public JSONObject recommendFor(String gameKey) throws Exception {
        synchronized (recommends) {
            JSONObject recommend = recommends.get(gameKey);
            if (recommend == null) {
                recommend = new JSONObject()
                        .put("vedio_list", new JSONArray())
                        .put("recommend_list", new JSONArray())
                        .put("recommend_reason", "");
                for (String name : new String[]{"website", "game_circle", "strategy", "recommend", "vedio", "gift"}) {
                    recommend.put("game_assist_" + name, "");
                }
                recommends.put(gameKey, recommend);
            }
            return recommend;
        }
    }

    public void register(ServerStandIn server) {
        login = server.login;
        server.login.linkPages.put("bind_phone", BIND_PHONE_PAGE);
        server.login.linkPages.put("change_password", CHANGE_PASSWORD_PAGE);
        server.handle(GAME_LINK, new ServerStandIn.Handler() {
            @Override
            public Object handle(ServerStandIn.Request request) throws Exception {
                return link(request);
            }
        });
        server.handle(RECOMMEND, new ServerStandIn.Handler() {
            @Override
            public Object handle(ServerStandIn.Request request) throws Exception {
                if (account(request) == null) {
                    return ServerStandIn.answer(10003, "登录已失效，请重新登录");
                }
                return ServerStandIn.ok(recommendFor(request.device().optString("GAME_KEY")));
            }
        });
        server.handle(USER_INFO, new ServerStandIn.Handler() {
            @Override
            public Object handle(ServerStandIn.Request request) throws Exception {
                JSONObject account = account(request);
                if (account == null) {
                    return ServerStandIn.answer(10003, "登录已失效，请重新登录");
                }
                return ServerStandIn.ok(new JSONObject(account.toString()).put("state", request.param("state")));
            }
        });
        server.handle(MESSAGE_PAGE, new ServerStandIn.Handler() {
            @Override
            public Object handle(ServerStandIn.Request request) {
                return page("消息中心", "<p>暂无新消息</p>");
            }
        });
        server.handle(COMPLAINT_PAGE, new ServerStandIn.Handler() {
            @Override
            public Object handle(ServerStandIn.Request request) {
                return complaint(request);
            }
        });
        server.handle(BIND_PHONE_PAGE, new ServerStandIn.Handler() {
            @Override
            public Object handle(ServerStandIn.Request request) throws Exception {
                return accountPage(request, "phone", "绑定手机");
            }
        });
        server.handle(CHANGE_PASSWORD_PAGE, new ServerStandIn.Handler() {
            @Override
            public Object handle(ServerStandIn.Request request) throws Exception {
                return accountPage(request, "password", "修改密码");
            }
        });
    }

    // The signed-in account of the request's state, or null
    private JSONObject account(ServerStandIn.Request request) {
        String name = login.nameOfState(request.param("state"));
        return name == null ? null : login.account(name);
    }

    // The page of the link type with the state, and the same page as the backup
    private JSONObject link(ServerStandIn.Request request) throws Exception {
        String page = request.param("type") == null ? null : linkPages.get(request.param("type"));
        if (page == null) {
            return ServerStandIn.answer(10010, "未知的链接类型");
        }
        String url = LoginHandlers.base(request) + page + "?state=" + URLEncoder.encode(String.valueOf(request.param("state")), "UTF-8");
        return ServerStandIn.ok(new JSONObject().put("url", url).put("url_backup", url + "&backup=1"));
    }

    // The feedback form; the posted text is kept and the page tells the SDK through its bridge
    private String complaint(ServerStandIn.Request request) {
        String name = login.nameOfState(request.param("state"));
        String text = request.param("content");
        if (name == null || "GET".equals(request.method) || text == null || text.trim().isEmpty()) {
            return page("意见反馈", "<form method=\"post\"><textarea name=\"content\"></textarea>"
                    + "<input type=\"submit\" value=\"提交\"></form>");
        }
        complaints.add(name + ": " + text.trim());
        return page("意见反馈", "<p>提交成功</p><script>window.CommitComplaintsSuccess.onCommitSuccess();</script>");
    }

    /**
     * The bind-phone and change-password pages: a form with one field; the posted value is kept and
     * the page ends on its URL with result=success. An expired state shows the JSON answer that
     * the TimeoutCheck bridge reads.
     */
    private String accountPage(ServerStandIn.Request request, String field, String title) throws Exception {
        String name = login.nameOfState(request.param("state"));
        if (name == null) {
            return page(title, ServerStandIn.answer(10003, "登录已失效，请重新登录").toString());
        }
        String value = request.param(field);
        if ("GET".equals(request.method) || value == null || value.trim().isEmpty()) {
            String action = LoginHandlers.base(request) + request.path + "?state="
                    + URLEncoder.encode(request.param("state"), "UTF-8") + "&result=success";
            return page(title, "<form method=\"post\" action=\"" + action + "\"><input type=\"text\" name=\""
                    + field + "\"><input type=\"submit\" value=\"确定\"></form>");
        }
        if (field.equals("phone")) {
            login.account(name).put("bindedphone", value.trim()).put("phone_bound", 1);
        } else {
            passwords.put(name, value.trim());
        }
        return page(title, "<p>" + title + "成功</p>");
    }

    private static String page(String title, String body) {
        return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body + "</body></html>";
    }
}
