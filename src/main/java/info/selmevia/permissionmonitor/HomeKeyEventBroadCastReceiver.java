package info.selmevia.permissionmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by BGService for ACTION_CLOSE_SYSTEM_DIALOGS. The home key hides the panel at once;
 * other reasons leave it.
 */
public class HomeKeyEventBroadCastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("homekey".equals(intent.getStringExtra("reason"))) {
            BGService.hideOverlayView(context);
        }
    }
}
