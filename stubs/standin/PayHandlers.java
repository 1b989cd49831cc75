/*
 * Stand-in for the payment server (orders, pay notify, coupon lock and unlock, the coin balance, captcha, card and SMS orders) (part of the server stand-in, see ServerStandIn).
 * Orders are placed unpaid; only a test's own call (markPaid) marks one paid.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PayHandlers {
    public static final String ORDER = "/pay/order.php";
    public static final String PAY_NOTIFY = "/pay/sdk_pay_notify.php";
    public static final String YOUBI_BALANCE = "/pay/youbi_balance.php";
    public static final String COUPON_INFO = "/coupon/info.php";
    public static final String COUPON_USE = "/coupon/use.php";
    public static final String COUPON_UNLOCK = "/coupon/unlock.php";

    /**
     * An order as placed: every parameter it was sent with, its number and whether it is paid.
     */
    public static class Order {
        public final String porder;
        public final Map<String, String> params;
        public volatile boolean paid;

        Order(String porder, Map<String, String> params) {
            this.porder = porder;
            this.params = params;
        }

        public String param(String name) {
            return params.get(name);
        }
    }

    private final Map<String, Order> orders = Collections.synchronizedMap(new LinkedHashMap<String, Order>());
    private int lastOrderNo = 0;

    /**
     * The coupons the signed-in user holds (coupon JSON: id, money, limit, game_key, game_name,
     * expire, status); a locked one answers with status 2.
     */
    private final List<JSONObject> coupons = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final Set<String> lockedCoupons = Collections.synchronizedSet(new HashSet<String>());
    /**
     * pay_state of every unlock, by coupon id.
     */
    public final Map<String, String> unlocks = Collections.synchronizedMap(new HashMap<String, String>());
    private final Map<String, String> balances = Collections.synchronizedMap(new HashMap<String, String>());

    // The delayed coupon of the list is the ball's (BallHandlers)
    private BallHandlers ball;

    public void register(ServerStandIn server) {
        ball = server.ball;
        server.handle(ORDER, new ServerStandIn.Handler() {
            @Override
            public Object handle(ServerStandIn.Request request) throws Exception {
                return placeOrder(request);
            }
        });
        server.handle(PAY_NOTIFY, new ServerStandIn.Handler() {
            @Override
            public Object handle(ServerStandIn.Request request) throws Exception {
                return payNotify(request);
            }
        });
        server.handle(YOUBI_BALANCE, new ServerStandIn.Handler() {
            @Override
            public Object handle(ServerStandIn.Request request) throws Exception {
                return balance(request);
            }
        });
        server.handle(COUPON_INFO, new ServerStandIn.Handler() {
            @Override
            public Object handle(ServerStandIn.Request request) throws Exception {
                return couponInfo(request);
            }
        });
        server.handle(COUPON_USE, new ServerStandIn.Handler() {
            @Override
            public Object handle(ServerStandIn.Request request) throws Exception {
                return lockCoupon(request);
            }
        });
        server.handle(COUPON_UNLOCK, new ServerStandIn.Handler() {
            @Override
            public Object handle(ServerStandIn.Request request) throws Exception {
                return unlockCoupon(request);
            }
        });
        registerCaptcha(server);
    }

    // ---- orders

    /**
     * Places an unpaid order from what was sent: state (the signed-in session), pay_channel (sdk
     * id), money (whole yuan), pay_mark, and whatever else the order carries.
     */
    private JSONObject placeOrder(ServerStandIn.Request request) throws Exception {
        JSONObject error = checkOrder(request);
        if (error == null) {
            error = checkCardOrder(request);
        }
        if (error != null) {
            return error;
        }
        Order order = newOrder(request.params);
        return ServerStandIn.ok(addChannelFields(order, describe(order)));
    }

    /**
     * The error answer for an order that cannot be placed, null when it can.
     */
    private JSONObject checkOrder(ServerStandIn.Request request) {
        if (isEmpty(request.param("state"))) {
            return ServerStandIn.answer(10102, "未登录");
        }
        if (isEmpty(request.param("pay_channel"))) {
            return ServerStandIn.answer(10104, "未选择支付渠道");
        }
        int money = toInt(request.param("money"));
        if (money <= 0) {
            return ServerStandIn.answer(10103, "充值金额错误");
        }
        return null;
    }

    /**
     * Records a new unpaid order with these parameters and gives it the next order number.
     */
    private Order newOrder(Map<String, String> params) {
        String porder;
        synchronized (orders) {
            lastOrderNo++;
            porder = String.format("2016%010d", lastOrderNo);
        }
        Order order = new Order(porder, new LinkedHashMap<String, String>(params));
        orders.put(porder, order);
        return order;
    }

    /**
     * The order's number and state as the order and notify answers give them.
     */
    private JSONObject describe(Order order) throws Exception {
        return new JSONObject()
                .put("porder", order.porder)
                .put("money", order.param("money"))
                .put("upstat", order.paid ? 1 : 0)
                .put("order_stat", order.paid ? "1" : "0")
                .put("stat", order.paid ? "success" : "unpaid");
    }

    // GET ?ac=display&porder=...: upstat 1, order_stat "1" and stat "success" once paid
    private JSONObject payNotify(ServerStandIn.Request request) throws Exception {
        Order order = findOrder(request.param("porder"));
        if (order == null) {
            return ServerStandIn.answer(10105, "订单不存在").put("stat", "fail");
        }
        JSONObject answer = describe(order);
        answer.put("code", 200);
        return answer;
    }

    /**
     * The test's own call: the payer has paid the order.
     */
    public void markPaid(String porder) {
        Order order = findOrder(porder);
        if (order == null) {
            throw new IllegalArgumentException("no order " + porder);
        }
        order.paid = true;
        // A paid order spends the coupon it locked
        String couponId = order.param("coupon_id");
        if (couponId != null && lockedCoupons.remove(couponId)) {
            coupons.remove(findCoupon(couponId));
        }
    }

    private Order findOrder(String porder) {
        return porder == null ? null : orders.get(porder);
    }

    /**
     * Every order placed so far, oldest first.
     */
    public List<Order> getOrders() {
        synchronized (orders) {
            return new ArrayList<Order>(orders.values());
        }
    }

    // ---- coin balance

    /**
     * Sets the coin balance of a uid (e.g. "25.00"); a uid never set has "0.00".
     */
    public void setBalance(String uid, String balance) {
        balances.put(uid, balance);
    }

    private JSONObject balance(ServerStandIn.Request request) throws Exception {
        String uid = request.param("uid");
        if (isEmpty(uid) || isEmpty(request.param("token"))) {
            return ServerStandIn.answer(10102, "未登录");
        }
        String balance = balances.get(uid);
        return ServerStandIn.ok(new JSONObject().put("balance", balance == null ? "0.00" : balance));
    }

    // ---- coupons

    /**
     * Gives the user a normal coupon of this game.
     */
    public JSONObject addCoupon(String id, int money, int limit, String gameKey) throws Exception {
        JSONObject coupon = new JSONObject()
                .put("id", id)
                .put("money", money)
                .put("limit", limit)
                .put("game_key", gameKey)
                .put("game_name", "游戏" + gameKey)
                .put("expire", "2099-12-31")
                .put("status", 1);
        coupons.add(coupon);
        return coupon;
    }

    public boolean isLocked(String couponId) {
        return lockedCoupons.contains(couponId);
    }

    private JSONObject findCoupon(String id) {
        synchronized (coupons) {
            for (JSONObject coupon : coupons) {
                if (coupon.optString("id").equals(id)) {
                    return coupon;
                }
            }
        }
        return null;
    }

    // 10701 when the user holds none, else the list (locked ones with status 2)
    private JSONObject couponInfo(ServerStandIn.Request request) throws Exception {
        if (isEmpty(request.param("state"))) {
            return ServerStandIn.answer(10102, "未登录");
        }
        JSONArray list = new JSONArray();
        synchronized (coupons) {
            for (JSONObject coupon : coupons) {
                JSONObject copy = new JSONObject(coupon.toString());
                if (lockedCoupons.contains(copy.optString("id"))) {
                    copy.put("status", 2);
                }
                list.put(copy);
            }
        }
        JSONObject result = new JSONObject().put("coupon_url", "http://127.0.0.1/coupon/help.html");
        JSONObject delay = ball == null ? null : ball.delayedCouponFor(request);
        if (delay != null) {
            result.put("coupon_delay", delay);
        }
        if (list.length() == 0 && delay == null) {
            return ServerStandIn.answer(10701, "没有代金券").put("result", result);
        }
        return ServerStandIn.ok(result.put("coupon_list", list));
    }

    // Locks the coupon for the order (pay_mark, pay_money); a locked, unknown or too large one is refused
    private JSONObject lockCoupon(ServerStandIn.Request request) {
        if (isEmpty(request.param("state"))) {
            return ServerStandIn.answer(10102, "未登录");
        }
        String id = request.param("coupon_id");
        JSONObject coupon = findCoupon(id);
        if (coupon == null) {
            return ServerStandIn.answer(10702, "代金券不存在");
        }
        if (coupon.optInt("limit") > toInt(request.param("pay_money"))) {
            return ServerStandIn.answer(10703, "未达到代金券使用条件");
        }
        if (!lockedCoupons.add(id)) {
            return ServerStandIn.answer(10704, "代金券已被锁定");
        }
        return ServerStandIn.answer(200, "success");
    }

    private JSONObject unlockCoupon(ServerStandIn.Request request) {
        String id = request.param("coupon_id");
        if (!lockedCoupons.remove(id)) {
            return ServerStandIn.answer(10705, "代金券未锁定");
        }
        unlocks.put(id, request.param("pay_state"));
        return ServerStandIn.answer(200, "success");
    }

    // ---- card, SMS and captcha orders (the recharge pages)

    public static final String CAPTCHA_SEND = "/pay/captcha_send.php";
    public static final String CAPTCHA_CHECK = "/pay/captcha_check.php";
    /**
     * The channels paid by card (serial and password) and by an SMS from the payer's phone, and
     * the QQ wallet, which pays on its own page.
     */
    static final Set<String> CARD_CHANNELS = new HashSet<String>(java.util.Arrays.asList("1", "116", "117", "118"));
    static final Set<String> SMS_CHANNELS = new HashSet<String>(java.util.Arrays.asList("79", "80", "86"));
    static final String QQ_WALLET = "39";

    private final java.util.Random random = new java.util.Random();
    /**
     * The code last sent to each phone, by phone number, and the phone of each captcha order.
     */
    private final Map<String, String> captchas = Collections.synchronizedMap(new HashMap<String, String>());

    private void registerCaptcha(ServerStandIn server) {
        server.handle(CAPTCHA_SEND, new ServerStandIn.Handler() {
            @Override
            public Object handle(ServerStandIn.Request request) throws Exception {
                return sendCaptcha(request);
            }
        });
        server.handle(CAPTCHA_CHECK, new ServerStandIn.Handler() {
            @Override
            public Object handle(ServerStandIn.Request request) throws Exception {
                return checkCaptcha(request);
            }
        });
    }

    /**
     * A card order needs the card's serial and password.
     */
    private JSONObject checkCardOrder(ServerStandIn.Request request) {
        if (CARD_CHANNELS.contains(request.param("pay_channel"))
                && (isEmpty(request.param("serial")) || isEmpty(request.param("password")))) {
            return ServerStandIn.answer(10106, "请输入卡号和密码");
        }
        return null;
    }

    /**
     * An SMS order says what the payer's phone sends; a QQ wallet order gives the wallet's page.
     */
    private JSONObject addChannelFields(Order order, JSONObject result) throws Exception {
        if (SMS_CHANNELS.contains(order.param("pay_channel"))) {
            result.put("sms_content", "PAY " + order.porder + " " + order.param("money"));
        } else if (QQ_WALLET.equals(order.param("pay_channel"))) {
            result.put("pay_url", "mqqapi://forward/url?src_type=web&version=1&porder=" + order.porder);
        }
        return result;
    }

    // Places the order and sends a 6-digit code to the phone (11 digits)
    private JSONObject sendCaptcha(ServerStandIn.Request request) throws Exception {
        JSONObject error = checkOrder(request);
        if (error != null) {
            return error;
        }
        String phone = request.param("phone");
        if (phone == null || !phone.matches("1\\d{10}")) {
            return ServerStandIn.answer(10801, "手机号码错误");
        }
        Order order = newOrder(request.params);
        captchas.put(phone, String.format("%06d", random.nextInt(1000000)));
        JSONObject answer = ServerStandIn.ok(describe(order));
        return answer.put("message", "验证码已发送");
    }

    // The code sent to the order's phone confirms the order (still unpaid): code 5 for a wrong code
    private JSONObject checkCaptcha(ServerStandIn.Request request) throws Exception {
        if (isEmpty(request.param("state"))) {
            return ServerStandIn.answer(10102, "未登录");
        }
        Order order = findOrder(request.param("porder"));
        if (order == null || isEmpty(order.param("phone"))) {
            return ServerStandIn.answer(10105, "订单不存在");
        }
        String captcha = captchas.get(order.param("phone"));
        if (captcha == null || !captcha.equals(request.param("captcha"))) {
            return ServerStandIn.answer(5, "验证码错误");
        }
        captchas.remove(order.param("phone"));
        return ServerStandIn.ok(describe(order)).put("message", "验证成功");
    }

    /**
     * The code the phone got by SMS, null when none is waiting.
     */
    public String sentCaptcha(String phone) {
        return captchas.get(phone);
    }

    static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    static int toInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            return -1;
        }
    }
}
