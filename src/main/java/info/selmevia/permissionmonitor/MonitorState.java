/*
 * Process-wide monitoring flag and last check time, kept as shared static fields.
 */
package info.selmevia.permissionmonitor;

import java.util.Date;

public class MonitorState {

    public static boolean monitorEnabled;
    public static Date lastCheckTime;
}
