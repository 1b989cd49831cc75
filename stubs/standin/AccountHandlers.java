/*
 * Stand-in for the account pages' calls (phone bind, ID bind, perfect info, activation, VIP, coupons) (part of the server stand-in, see ServerStandIn).
 * Codes it issues are kept in memory and checked: the picture code (a generated PNG) by its id,
 * the SMS code by phone, the activation code by account. Accounts are LoginHandlers', by state.
 * The coupon list is PayHandlers', the delayed coupon BallHandlers'; the draw is here.
 */
package standin;

import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

public class AccountHandlers {
    public static final String PIC_CODE = "/account/pic_code.php";
    public static final String SMS_CODE = "/account/sms_code.php";
    public static final String BIND_PHONE = "/account/bind_phone.php";
    public static final String ID_BIND = "/account/id_bind.php";
    public static final String PERSONAL_INFO = "/account/personal_info.php";
    public static final String PERSONAL_SUBMIT = "/account/personal_submit.php";
    public static final String ACTIVATE = "/account/activate.php";
    public static final String VIP_PROMPT = "/account/vip_prompt.php";
    public static final String ACTIVATION_PAGE = "/sdk/activation.php";
    public static final String COUPON_GET = "/coupon/get.php";

    // 3x5 dot patterns of the digits 0-9, row by row, drawn into the picture code
    private static final String[] DIGITS = {"111101101101111", "010110010010111", "111001111100111",
            "111001111001111", "101101111001001", "111100111001111", "111100111101111", "111001001001001",
            "111101111101111", "111101111001111"};

    private final Random random = new Random();
    private final Map<String, String> picCodes = Collections.synchronizedMap(new HashMap<String, String>());
    private final Map<String, String> smsCodes = Collections.synchronizedMap(new HashMap<String, String>());
    private final Map<String, String> activationCodes = Collections.synchronizedMap(new HashMap<String, String>());
    private final Map<String, JSONObject> personalInfos = Collections.synchronizedMap(new HashMap<String, JSONObject>());
    private volatile String lastPicCode;
    private ServerStandIn server;

    /**
     * The code of the last picture sent, as the user reads it off the picture.
     */
    public String lastPicCode() {
        return lastPicCode;
    }

    /**
     * The SMS code last "sent" to the phone, as the user reads it off the phone; null when none.
     */
    public String smsCodeOf(String phone) {
        return smsCodes.get(phone);
    }

    // Issues an activation code for the account, which the activation page shows
    private String issueActivationCode(String name) {
        String code = "AC" + Integer.toString(100000 + random.nextInt(900000));
        activationCodes.put(name, code);
        return code;
    }

    /**
     * The personal info the account submitted (personal_realname, personal_birthday, personal_qq,
     * personal_phone); may be changed.
     */
    public JSONObject personalInfoOf(String name) throws Exception {
        synchronized (personalInfos) {
            JSONObject info = personalInfos.get(name);
            if (info == null) {
                info = new JSONObject().put("personal_realname", "").put("personal_birthday", "")
                        .put("personal_qq", "").put("personal_phone", "");
                personalInfos.put(name, info);
            }
            return info;
        }
    }

    public void register(ServerStandIn server) {
        this.server = server;
        handle(server, PIC_CODE);
        handle(server, SMS_CODE);
        handle(server, BIND_PHONE);
        handle(server, ID_BIND);
        handle(server, PERSONAL_INFO);
        handle(server, PERSONAL_SUBMIT);
        handle(server, ACTIVATE);
        handle(server, VIP_PROMPT);
        handle(server, ACTIVATION_PAGE);
        handle(server, COUPON_GET);
    }

    private void handle(ServerStandIn standIn, final String path) {
        standIn.handle(path, new ServerStandIn.Handler() {
            @Override
            public Object handle(ServerStandIn.Request request) throws Exception {
                if (path.equals(COUPON_GET)) {
                    return drawCoupon(request);
                }
                String name = server.login.nameOfState(request.param("state"));
                if (name == null) {
                    return path.equals(ACTIVATION_PAGE) ? "<html><body>登录已失效，请重新登录</body></html>"
                            : ServerStandIn.answer(10003, "登录已失效，请重新登录");
                }
                return answer(path, name, server.login.account(name), request);
            }
        });
    }

    private Object answer(String path, String name, JSONObject account, ServerStandIn.Request request) throws Exception {
        if (path.equals(PIC_CODE)) {
            String id = isEmpty(request.param("pic_id")) ? UUID.randomUUID().toString() : request.param("pic_id");
            String code = String.valueOf(1000 + random.nextInt(9000));
            picCodes.put(id, code);
            lastPicCode = code;
            return ServerStandIn.ok(new JSONObject().put("id", id).put("image", Base64.getEncoder().encodeToString(png(code))));
        } else if (path.equals(SMS_CODE)) {
            String phone = request.param("phone");
            if (phone == null || !phone.matches("1\\d{10}")) {
                return ServerStandIn.answer(10602, "手机号码格式不正确");
            }
            String picCode = picCodes.remove(String.valueOf(request.param("pic_id")));
            if (picCode == null || !picCode.equals(request.param("pic_code"))) {
                return ServerStandIn.answer(10601, "图片验证码错误");
            }
            smsCodes.put(phone, String.valueOf(100000 + random.nextInt(900000)));
            return ServerStandIn.answer(200, "验证码已发送");
        } else if (path.equals(BIND_PHONE)) {
            String phone = request.param("phone");
            if (!isEmpty(account.optString("bindedphone"))) {
                return ServerStandIn.answer(10604, "该帐号已绑定手机");
            }
            String sms = phone == null ? null : smsCodes.get(phone);
            if (sms == null || !sms.equals(request.param("sms_code"))) {
                return ServerStandIn.answer(10603, "短信验证码错误");
            }
            smsCodes.remove(phone);
            account.put("bindedphone", phone).put("phone_bound", 1);
            return ServerStandIn.ok(new JSONObject().put("bindedphone", phone)).put("message", "绑定成功");
        } else if (path.equals(ID_BIND)) {
            if (request.param("realname") == null || !request.param("realname").matches("[\\u4e00-\\u9fa5]{2,}")) {
                return ServerStandIn.answer(10611, "请输入中文真实姓名");
            }
            if (request.param("idcard") == null || !request.param("idcard").matches("\\d{17}[\\dX]")) {
                return ServerStandIn.answer(10612, "身份证号码格式不正确");
            }
            account.put("id_checked", true).put("idcard_state", 1);
            return ServerStandIn.ok(new JSONObject().put("id_checked", true).put("idcard_state", 1)).put("message", "认证成功");
        } else if (path.equals(PERSONAL_INFO)) {
            return ServerStandIn.ok(new JSONObject(personalInfoOf(name).toString()));
        } else if (path.equals(PERSONAL_SUBMIT)) {
            JSONObject info = personalInfoOf(name);
            for (String key : new String[]{"personal_realname", "personal_birthday", "personal_qq", "personal_phone"}) {
                info.put(key, request.param(key) == null ? "" : request.param(key));
            }
            return ServerStandIn.answer(200, "提交成功");
        } else if (path.equals(ACTIVATE)) {
            String code = activationCodes.get(name);
            if (code == null || !code.equals(request.param("code"))) {
                return ServerStandIn.answer(10631, "激活码无效");
            }
            activationCodes.remove(name);
            account.put("activated", true);
            return ServerStandIn.answer(200, "激活成功");
        } else if (path.equals(VIP_PROMPT)) {
            if (account.optInt("vip_state") == 2) {
                account.put("vip_state", 1);
            }
            return ServerStandIn.ok(new JSONObject().put("vip_state", account.optInt("vip_state")));
        }
        // The activation page: issues a code for the account and hands it to the SDK's bridge
        String code = issueActivationCode(name);
        return "<html><head><meta charset=\"utf-8\"></head><body><p>激活码：" + code + "</p><script>"
                + "window.native_activation_code_callback.onRequestFinished(\"" + code + "\");</script></body></html>";
    }

    // The draw of a delayed coupon (cid, uid): not yet drawable 10708, none left 10709
    private JSONObject drawCoupon(ServerStandIn.Request request) throws Exception {
        BallHandlers ball = server.ball;
        String name = ball.stateOfDelayedCoupon(request.param("cid"));
        JSONObject coupon = name == null ? null : ball.delayedCoupon(name);
        JSONObject account = name == null ? null : server.login.account(name);
        if (coupon == null || account == null || !account.optString("uid").equals(request.param("uid"))) {
            return ServerStandIn.answer(10702, "代金券不存在");
        }
        if (coupon.optInt("remain_seconds") > 0) {
            return ServerStandIn.answer(10708, "还不能领取，请稍候");
        }
        if (coupon.optInt("remain_count") <= 0) {
            return ServerStandIn.answer(10709, "代金券已被抢光");
        }
        coupon.put("remain_count", coupon.optInt("remain_count") - 1);
        server.pay.addCoupon(coupon.optString("id"), coupon.optInt("money"), coupon.optInt("limit"), coupon.optString("game_key"));
        ball.removeDelayedCoupon(name);
        return ServerStandIn.answer(200, "领取成功");
    }

    // The code drawn as dots, 4 px each, dark on light
    private static byte[] png(String code) throws Exception {
        int dot = 4;
        BufferedImage image = new BufferedImage((code.length() * 4 + 1) * dot, 7 * dot, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, 0xeeeeee);
            }
        }
        for (int i = 0; i < code.length(); i++) {
            String pattern = DIGITS[code.charAt(i) - '0'];
            for (int p = 0; p < pattern.length(); p++) {
                if (pattern.charAt(p) == '1') {
                    int left = ((i * 4 + 1) + p % 3) * dot;
                    int top = (1 + p / 3) * dot;
                    for (int x = left; x < left + dot; x++) {
                        for (int y = top; y < top + dot; y++) {
                            image.setRGB(x, y, 0x333333);
                        }
                    }
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
