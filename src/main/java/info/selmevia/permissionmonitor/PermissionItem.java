/*
 * Plain data record for one permission row: platform permission info with grant, protection,
 * selection and app flags, plus fields used for checklist rows.
 */
package info.selmevia.permissionmonitor;

import android.content.pm.PermissionInfo;

public class PermissionItem {
    public PermissionInfo permissionInfo = null;
    public boolean granted = false;
    public int protectionLevel = 0;
    public boolean selected = false;
    public int targetSdkVersion = 0;
    public boolean systemApp = false;
    // checklist rows
    public String key;
    public String title;
    public String description;
    public boolean required = false;
    public int previewResId = 0;
    public int preview2ResId = 0;
}
