package info.selmevia.permissionmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of the overlay-missing notification: opens the checklist, whose overlay row leads to the
 * setting.
 */
public class PermissionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent checkIntent = new Intent();
        checkIntent.setClass(context, PermissionCheckActivity.class);
        checkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(checkIntent);
    }
}
