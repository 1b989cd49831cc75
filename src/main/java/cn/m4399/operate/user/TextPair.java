/*
 * Two strings fixed at construction with no setters; either may be null, since nothing checks
 * them.
 */
package cn.m4399.operate.user;

/**
 * Holds a key and a value.
 */
public class TextPair {

    private String key;
    private String value;

    public TextPair(String key, String value) {
        super();
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
