package info.selmevia.permissionmonitor;

import android.app.Application;
import android.app.Service;

public class App extends Application {

    /**
     * PermissionService6 stores itself here while it polls, and is stopped through it.
     */
    public static Service service;

    /**
     * Monitoring stops with the screen, so the panel is hidden rather than left up with stale
     * content.
     */
    public static void onScreenOff() {
        BGService.hideOverlayView(BGService.appContext);
    }
}
