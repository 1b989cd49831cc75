package cn.m4399.operate.util;

import android.content.Context;

import cn.m4399.recharge.utils.common.AppUtil;
import cn.m4399.recharge.utils.common.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PingUtil {

    /**
     * Returns the round-trip time in whole ms of one ping, or -1 with no network, on exec failure
     * or when unparsed.
     */
    public static int ping(Context ctx, String ip) {
        int ms = -1;
        try {
            if (!AppUtil.isNetworkAvailable(ctx)) {
                Logger.debug("[Ping] sdk has not active network");
                return ms;
            }
            // "-c 1" sends one packet and "-w 1" ends the ping command within the one second
            // that readPingTime waits.
            Process process = Runtime.getRuntime().exec("ping -c 1 -w 1 " + ip,
                    null, null);
            ms = readPingTime(process);
            process.destroy();
        } catch (IOException e) {
            Logger.debug("[Ping]Fail: IOException:" + e.getMessage());
        }
        return ms;
    }

    // Waits up to one second for the ping output and returns the "time=" value in ms, or -1
    public static int readPingTime(Process process) {
        boolean finished = false;
        int ms = -1;
        StringBuffer sb = new StringBuffer();
        try {
            InputStream in = process.getInputStream();
            long start = System.currentTimeMillis();
            // Busy-polls without sleeping until output appears or 1000 ms pass. Output arriving
            // later is ignored and the result stays -1.
            while (!finished && System.currentTimeMillis() - start <= 1000) {
                if (in.available() > 0) {
                    String inputLine = null;
                    BufferedReader inputReader = new BufferedReader(
                            new InputStreamReader(in));
                    // readLine blocks until the process closes its output, so this inner loop is
                    // not bounded by the one-second limit.
                    while ((inputLine = inputReader.readLine()) != null) {
                        sb.append(inputLine);
                    }
                    if (sb.toString().contains("time=")) {
                        // Lines are concatenated without separators. The value runs from after
                        // "time=" to the first "ms" after it, and "time=12.7 ms" gives 12 after
                        // truncation.
                        ms = (int) Double.parseDouble(sb.substring(sb.indexOf("time=") + "time=".length(), sb.indexOf("ms", sb.indexOf("time="))));
                    }
                    finished = true;
                    break;
                }
            }
        } catch (IllegalThreadStateException e) {
            Logger.debug("[Ping]Fail: InterruptedException:" + e.getMessage());
        } catch (Exception e) {
            Logger.debug("[Ping]doWaitFor(): unexpected exception - "
                    + e.getMessage());
        }
        return ms;
    }

}
