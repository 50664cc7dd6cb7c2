package info.selmevia.permissionmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by BGService for package added and removed: cached permissions and install times
 * are otherwise kept until cleared.
 */
public class InstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        BGService.clearGeneralCache();
        BGService.clearLastModifiedCache();
    }
}
