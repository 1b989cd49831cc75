/*
 * Stand-in for the screenshot-sharing and report calls (part of the server stand-in, see ServerStandIn):
 * the maintenance notice page that the online config names in game_mt_content. The device reports
 * and the crash-log upload are kept by InitHandlers (deviceReports, crashLogs).
 */
package standin;

public class ShareHandlers {
    public static final String NOTICE = "/sdk/notice.php";

    /**
     * The text of the maintenance notice page; tests set it with the config.
     */
    public volatile String notice = "";

    public void register(ServerStandIn server) {
        server.handle(NOTICE, new ServerStandIn.Handler() {
            @Override
            public Object handle(ServerStandIn.Request request) {
                return "<html><body>" + notice + "</body></html>";
            }
        });
    }

    /**
     * The page address as game_mt_content carries it: without "http://".
     */
    public static String noticeContent(ServerStandIn server) {
        return server.getBaseUrl().substring("http://".length()) + NOTICE;
    }
}
