package com.bosch.wdw;

import android.content.Context;

import com.bosch.wdw.evaluation.Monitor;
import com.bosch.wdw.logging.Logger;
import com.bosch.wdw.parser.MessageParser;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;

/**
 * Hands WDW push messages to the monitor that the app runs. A push carries the message's JSON
 * under the data key "wdw_message"; pushes without it are ignored.
 */
public class WDWPushHelper {

    public static final String DATA_KEY = "wdw_message";

    private static final Logger log = Logger.getInstance();
    private static final String tag = WDWPushHelper.class.getSimpleName();

    private static Monitor monitor;

    /**
     * Null stops the forwarding; messages that arrive without a monitor are dropped.
     */
    public static void setMonitor(Monitor monitor) {
        WDWPushHelper.monitor = monitor;
    }

    public static void forwardMessage(RemoteMessage remoteMessage, Context context) {
        String rawMessage = remoteMessage.getData().get(DATA_KEY);
        if (rawMessage == null || monitor == null) {
            return;
        }
        try {
            monitor.addMessage(new MessageParser().parse(rawMessage));
        } catch (JSONException e) {
            log.error(tag, "Invalid WDW message", e);
        }
    }

    /**
     * Stand-in: the WDW backend that the push token would be registered with can't be had, so
     * this only logs.
     */
    public static void notifyToken(Context context) {
        log.warn(tag, "Push token not registered: no WDW backend");
    }
}
