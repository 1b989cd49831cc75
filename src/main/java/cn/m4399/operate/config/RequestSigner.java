package cn.m4399.operate.config;

import com.loopj.android.http.RequestParams;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds request params carrying a signature: the md5 of the URL path followed by the params
 * sorted by key ("path?k1=v1&k2=v2"), sent as "sign".
 */
public class RequestSigner {

    /**
     * The params go out in key order, and "sign" is put last, computed over the same sorted copy.
     */
    public static RequestParams buildSignedParams(Map<String, String> params, String url) {
        TreeMap<String, String> sorted = new TreeMap<String, String>(params);
        RequestParams requestParams = new RequestParams();
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            requestParams.put(entry.getKey(), entry.getValue());
        }
        requestParams.put("sign", sign(sorted, url));
        return requestParams;
    }

    /**
     * The text signed for the given params and URL.
     */
    public static String sign(Map<String, String> params, String url) {
        StringBuilder text = new StringBuilder();
        String path = java.net.URI.create(url).getPath();
        text.append(path == null ? "" : path).append("?");
        boolean first = true;
        // TreeMap orders keys by natural String order and throws on a null key; a null value signs
        // as empty. Example: {b=2, a=1} signs "/api/x?a=1&b=2". No params signs "/api/x?".
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
            if (!first) {
                text.append("&");
            }
            text.append(entry.getKey()).append("=").append(entry.getValue() == null ? "" : entry.getValue());
            first = false;
        }
        return md5(text.toString());
    }

    private static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                // Masking keeps negative bytes from widening, so each byte is two lowercase
                // digits: 32 characters in all.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 and UTF-8 ship with every Java platform, so these are rethrown unchecked.
            throw new IllegalStateException(e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
