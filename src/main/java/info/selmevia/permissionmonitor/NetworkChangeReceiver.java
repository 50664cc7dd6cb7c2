/*
 * Receives broadcasts and compares their action with ConnectivityManager.CONNECTIVITY_ACTION; the
 * matching branch has no body, so nothing follows from it.
 */
package info.selmevia.permissionmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();

        if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
        }
    }

}
