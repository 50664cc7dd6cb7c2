/*
 * Entry screen that does all its work in onCreate and finishes at once without a layout. It clears
 * the stored exit flag, then starts BGService marked as user-started when overlay, usage-stats
 * and, from Oreo on, notification-access permissions are held, or else opens
 * PermissionCheckActivity so they can be granted.
 */
package info.selmevia.permissionmonitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class StartActivity extends Activity {
	
	private SharedPreferences prefs;
	/**
	 * Static, so it stays set for the process once this activity has run.
	 */
	public static boolean launched = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		startNextScreen();
		finish();

	}

	private void startNextScreen() {

		launched = true;
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(Settings2.exitKey, false);
		// commit writes synchronously, so the cleared exit flag is stored before the service
		// starts.
		editor.commit();
		
		if(hasRequiredPermissions( this)){
			Intent i = new Intent();
			i.putExtra("startbyuser", true);
			i.setClass( StartActivity.this, BGService.class );
			BGService.startServiceCompat( StartActivity.this, i);
			
		} else {
			Intent i = new Intent();
			i.setClass(this, PermissionCheckActivity.class);
			startActivity( i );
		}
		
	}

	/**
	 * Returns true for a null context or below Lollipop, since all checks sit inside that branch;
	 * any exception counts as missing permissions. Notification access is read on every version
	 * but only tested from Oreo on.
	 */
	public static boolean hasRequiredPermissions(Context context ){
		 
		try {
			if( context != null && PermissionUtils.isLollipopOrAbove() ){
				boolean canDrawOverlays = PermissionUtils.canDrawOverlays( context );
				boolean hasNotificationAccessGranted = NLService.isNotificationAccessGranted( context );
				
				boolean hasUsageStatsPermission = PermissionUtils.hasUsageStatsPermission( context );
				
				if( canDrawOverlays == false )
					return false;
				
				if( hasUsageStatsPermission == false )
					return false;
				
				if( PermissionUtils.isOreoOrAbove() ){
					if( hasNotificationAccessGranted == false )
						return false;
				}
			}
		} catch (Exception e) {
			return false;
		}

		return true;
	}
}
