/*
 * Opens the system details screen for the app named in the broadcast's "packageName" extra through
 * PermissionUtils.openAppDetails, printing and swallowing any exception raised.
 */
package info.selmevia.permissionmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OpenAppInfoReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String packageName = intent.getStringExtra("packageName");
            PermissionUtils.openAppDetails(context, packageName);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

    }
}
