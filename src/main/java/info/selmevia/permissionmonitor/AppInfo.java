/*
 * Mutable holder for one app's details; its strings default to empty, its flags to false and both
 * integers to zero.
 */
package info.selmevia.permissionmonitor;

public class AppInfo {

    public String packageName = "";
    public String appLabel = "";
    public String category = "";
    public boolean isSystem = false;
    public boolean isLauncher = false;
    public int priority = 0;
    public int sortOrder = 0;
}
