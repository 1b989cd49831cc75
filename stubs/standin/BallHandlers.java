/*
 * Stand-in for the floating ball's calls (the notice checks, the delayed coupon) (part of the server stand-in, see ServerStandIn).
 * The ball's click statistics go to InitHandlers.STATISTICS. A user's data is kept by account
 * name; the state a call sends names its account (LoginHandlers issued it).
 */
package standin;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BallHandlers {
    public static final String COMPLAINT_NEW = "/sdk/complaint_new.php";
    public static final String CUSTOM_RECOMMEND = "/sdk/custom_recommend.php";
    public static final String COUPON_DELAYED = "/coupon/delayed.php";

    // The users with an unread message from the message centre
    private final Set<String> unread = Collections.synchronizedSet(new HashSet<String>());
    // The custom announcement of a game (by game key)
    private final Map<String, JSONObject> notices = Collections.synchronizedMap(new HashMap<String, JSONObject>());
    // The delayed coupon of a user and when it can be drawn
    private final Map<String, JSONObject> delayed = Collections.synchronizedMap(new HashMap<String, JSONObject>());
    private final Map<String, Long> drawableAt = Collections.synchronizedMap(new HashMap<String, Long>());
    private LoginHandlers login;

    // The account a state was issued to; an account name (or a state unknown to the sign-in) stands for itself
    private String user(String state) {
        String name = login == null ? null : login.nameOfState(state);
        return name == null ? state : name;
    }

    /**
     * The message centre holds an unread message for the user (a state or an account name).
     */
    public void addMessage(String user) {
        unread.add(user(user));
    }

    /**
     * The game shows this announcement once per publishing time.
     */
    public void publishNotice(String gameKey, String title, String content, String url, String time) throws Exception {
        notices.put(gameKey, new JSONObject().put("title", title).put("content", content).put("url", url).put("time", time));
    }

    /**
     * The user (a state or an account name) gets a delayed coupon that can be drawn after the given seconds;
     * it is for the game that asks for it (the query's or the list's game key).
     */
    public void giveDelayedCoupon(String user, String id, int money, int seconds, int count) throws Exception {
        delayed.put(user(user), new JSONObject().put("id", id).put("money", money).put("limit", 0)
                .put("game_key", "").put("game_name", "").put("expire", "").put("status", 1)
                .put("remain_count", count));
        drawableAt.put(user(user), System.currentTimeMillis() + seconds * 1000L);
    }

    /**
     * The user's delayed coupon (the live one), its remain_seconds counted now; null when none.
     * Used by the coupon list (PayHandlers) and the draw (AccountHandlers).
     */
    public JSONObject delayedCoupon(String state) throws Exception {
        String user = state == null ? null : user(state);
        JSONObject coupon = user == null ? null : delayed.get(user);
        if (coupon != null) {
            long left = Math.max(0, drawableAt.get(user) - System.currentTimeMillis());
            coupon.put("remain_seconds", (int) (left / 1000));
        }
        return coupon;
    }

    /**
     * The asking user's delayed coupon as answered (a copy), for the asking game; null when none.
     */
    public JSONObject delayedCouponFor(ServerStandIn.Request request) throws Exception {
        JSONObject coupon = delayedCoupon(request.param("state"));
        return coupon == null ? null : new JSONObject(coupon.put("game_key", request.device().optString("GAME_KEY")).toString());
    }

    /**
     * The user (account name) holding the delayed coupon with this id, or null.
     */
    public String stateOfDelayedCoupon(String id) {
        synchronized (delayed) {
            for (Map.Entry<String, JSONObject> entry : delayed.entrySet()) {
                if (entry.getValue().optString("id").equals(id)) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * The user drew the delayed coupon: it is no longer offered.
     */
    public void removeDelayedCoupon(String state) {
        delayed.remove(user(state));
        drawableAt.remove(user(state));
    }

    public void register(ServerStandIn server) {
        login = server.login;
        server.handle(COMPLAINT_NEW, new ServerStandIn.Handler() {
            @Override
            public Object handle(ServerStandIn.Request request) {
                return unread.contains(user(request.param("state"))) ? ServerStandIn.answer(200, "new message")
                        : ServerStandIn.answer(10001, "no new message");
            }
        });
        server.handle(CUSTOM_RECOMMEND, new ServerStandIn.Handler() {
            @Override
            public Object handle(ServerStandIn.Request request) {
                JSONObject notice = notices.get(request.param("gamekey"));
                return notice == null ? ServerStandIn.answer(10001, "no notice") : ServerStandIn.ok(notice);
            }
        });
        server.handle(COUPON_DELAYED, new ServerStandIn.Handler() {
            @Override
            public Object handle(ServerStandIn.Request request) throws Exception {
                JSONObject coupon = delayedCouponFor(request);
                return coupon == null ? ServerStandIn.answer(200, "no delayed coupon") : ServerStandIn.ok(coupon);
            }
        });
    }
}
