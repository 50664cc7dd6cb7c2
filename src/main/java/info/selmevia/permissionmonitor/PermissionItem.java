package info.selmevia.permissionmonitor;

import android.content.pm.PermissionInfo;

/**
 * Row model for one permission. Fields are read and written directly.
 */
public class PermissionItem {
    public PermissionInfo permissionInfo = null;
    public boolean granted = false;
    public int protectionLevel = 0;
    public boolean selected = false;
}
