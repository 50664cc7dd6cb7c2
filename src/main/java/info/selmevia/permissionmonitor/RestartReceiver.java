package info.selmevia.permissionmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Declared for BOOT_COMPLETED; Restart4Android8JobService calls restart directly.
 */
public class RestartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Settings2.getInstance(context).loadSettings();

        if (Settings2.autoStart) {
            restart(context);
        }
    }

    /**
     * Starts the monitor only while overlay, usage access and notification access are granted.
     */
    public static void restart(Context context) {
        if (StartActivity.hasRequiredPermissions(context)) {
            BGService.startMonitorService(context);
        }
    }
}
