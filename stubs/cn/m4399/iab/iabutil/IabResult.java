// Stand-in for the separate payment module cn.m4399.iab (IabResult of cn.m4399.iab.iabutil), which
// is not part of this project. Code 0 means success.
package cn.m4399.iab.iabutil;

public class IabResult {
    private final int code;
    private final String message;

    public IabResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
