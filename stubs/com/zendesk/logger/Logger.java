/*
 * Stand-in for the Zendesk SDK's logger switch. The Zendesk SDK is not served by any registry
 * here; the app only calls Logger.setLoggable, so that is all this keeps. The other Zendesk
 * stand-ins write to the device log only while it is on.
 */
package com.zendesk.logger;

public class Logger {
    private static boolean loggable = false;

    private Logger() { }

    public static void setLoggable(boolean enabled) {
        loggable = enabled;
    }

    public static boolean isLoggable() {
        return loggable;
    }
}
