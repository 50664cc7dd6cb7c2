/*
 * Reloads settings on each screen broadcast. On screen-on it resets the BGService countdown,
 * clears the last-modified cache and turns monitoring on; on screen-off it clears the general
 * cache, turns monitoring off and notifies App.
 */
package info.selmevia.permissionmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Settings are reloaded before either branch, so both the on and off handling see the
        // current values.
        Settings2.getInstance(context).loadSettings();

        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            // code after screen's ON.
            BGService.resetCountdown();
            BGService.emptyHook();
            BGService.setMonitoring(true, context);

            BGService.clearLastModifiedCache();
            System.gc();
        }
        else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            // code after screen's OFF.
            BGService.clearGeneralCache();
            BGService.setMonitoring(false, context);

            App.onScreenOff();
            System.gc();
        }
    }
}
