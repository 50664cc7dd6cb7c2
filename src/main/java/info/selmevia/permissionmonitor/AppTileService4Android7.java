package info.selmevia.permissionmonitor;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

/**
 * Quick settings tile for the indicator, from Android 7.
 */
@TargetApi(Build.VERSION_CODES.N)
public class AppTileService4Android7 extends TileService {

    /**
     * With toggle set the indicator is flipped as MainFragment's switch does; either way the tile
     * is asked to redraw.
     */
    public static void updateTile(Context context, boolean toggle) {
        if (toggle) {
            boolean enabled = !Settings2.indicatorEnabled;
            Settings2.getInstance(context).setIndicatorEnabled(enabled);
            BGService.setMonitoringEnabled(enabled, context);
        }

        BGService.requestTileUpdate(context);
    }

    @Override
    public void onStartListening() {
        super.onStartListening();

        Settings2.getInstance(this).loadSettings();

        Tile tile = getQsTile();
        if (tile != null) {
            tile.setState(Settings2.indicatorEnabled ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
            tile.updateTile();
        }
    }

    @Override
    public void onClick() {
        super.onClick();

        updateTile(this, true);
    }
}
