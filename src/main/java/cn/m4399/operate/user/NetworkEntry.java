package cn.m4399.operate.user;

/**
 * The current network of the device report: its type ("wifi", "mobile") and its name.
 */
public class NetworkEntry {
    private String type;
    private String name;

    /**
     * Both values are kept as given, with no check. A null stays null.
     */
    public NetworkEntry(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
