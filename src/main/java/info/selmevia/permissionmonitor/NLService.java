/*
 * A notification listener that, from API 26 on, reacts to notifications posted by the "android"
 * system package, both when the listener connects and whenever a new one is posted. Those on the
 * overlay-alert channel, or on a foreground-service channel that lists apps, are snoozed for one
 * hour. Every such system notification also marks MonitorState as enabled and stamps it with the
 * current time. Static helpers poll on an AsyncTask until this app appears among the enabled
 * listeners and then open MainActivity or PermissionCheckActivity. Another helper toggles the
 * component off and on so the system binds it again.
 */
package info.selmevia.permissionmonitor;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import java.util.Date;
import java.util.Set;

@SuppressLint("NewApi")
public class NLService extends NotificationListenerService {
	/**
	 * Holds the service itself from onCreate until onUnbind, so it is null whenever the listener
	 * is not bound.
	 */
	public static Context appContext;
	/**
	 * Set to true by either launch helper once access is seen; nothing in this class sets it back
	 * to false.
	 */
	public static boolean mainShown = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("permission", "*** NLService: onCreate");
		
		NLService.appContext = this;
	}
	
	/**
	 * Gives notifications already on screen when the listener binds the same handling as new
	 * posts. The catch keeps any exception from the system call out of the connect callback.
	 */
	private void checkActiveNotifications() {
		try {
			// getActiveNotifications needs API 18; each entry is still filtered to API 26+ inside
			// handleNotification.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				StatusBarNotification[] activeNotis = this.getActiveNotifications();
				if (activeNotis != null) {
					for (int i = 0; i != activeNotis.length; ++i) {
						handleNotification(activeNotis[i]);
					}
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onListenerConnected() {
		super.onListenerConnected();

		// Done here rather than in onCreate because active notifications can only be read once the
		// listener is connected.
		checkActiveNotifications();
	}
	
	@Override
	public void onListenerDisconnected() {
		super.onListenerDisconnected();
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Cleared before calling super so that, after unbinding, callers of appContext see null.
		NLService.appContext = null;
		Log.d("permission", "*** NLService: onUnbind");
		return super.onUnbind(intent);
	}
	
	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		// Posts below API 26 are ignored entirely, since the snooze logic depends on notification
		// channels, which only exist from that level.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Only the log line is filtered by this package-name substring; every post still
			// reaches handleNotification.
			if (!sbn.getPackageName().contains("exampledev")) {
				Log.d("permission", "*** NLService: onNotificationPosted -  " + sbn.getPackageName());
			}
			handleNotification(sbn);
		}
	}

	private void handleNotification(StatusBarNotification sbn) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Notification notification = sbn.getNotification();
				String pkgName = sbn.getPackageName();
				if (notification != null && pkgName != null) {
					// Only notifications from the "android" package are handled. Each one marks
					// the monitor enabled, whether or not a snooze was applied to it.
					if (sbn.getPackageName().equals("android")) {
						snoozeSystemNotification(sbn);
						markMonitorEnabled(notification, pkgName);
					}
				}
			}
		}
		catch(Exception ex){ ex.printStackTrace(); }
	}

	// Snoozes the system's overlay and foreground-service notifications for an hour.
	private void snoozeSystemNotification(StatusBarNotification sbn) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (sbn != null) {
				Notification notification = sbn.getNotification();
				String pkgName = sbn.getPackageName();

				if (notification != null) {
					if (pkgName.equals("android")) {
						String channelId = notification.getChannelId();

						if (channelId != null) {


							// A prefix match on the channel id. The delay is 60*60*1000 =
							// 3,600,000 ms, which is one hour.
							if (channelId.startsWith("com.android.server.wm.AlertWindowNotification")) {
								this.snoozeNotification(sbn.getKey(), 60*60*1000);
								Log.d("permission", "*** NLService: Snooze notification - " + pkgName);
							}

							else if (channelId.equals("FOREGROUND_SERVICE")) {
								if (notification.extras != null) {
									if (notification.extras.containsKey("android.foregroundApps")) {
										String[] foregroundApps = notification.extras.getStringArray("android.foregroundApps");
										// A foreground-service notification is snoozed only when
										// its extras hold a non-empty "android.foregroundApps"
										// array.
										if (foregroundApps.length > 0) {
											this.snoozeNotification(sbn.getKey(), 60*60*1000);
											Log.d("permission", "*** NLService: Snooze notification - " + pkgName);
										}
									}
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * A system notification reaching this listener shows that the listener works. This sets the
	 * static MonitorState.monitorEnabled flag and records the current time in lastCheckTime.
	 */
	private void markMonitorEnabled(Notification notification, String pkgName) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Log.d("permission", "*** NLService: markMonitorEnabled: " + pkgName + " - " + notification.getChannelId());
		}
		else {
			Log.d("permission", "*** NLService: markMonitorEnabled: " + pkgName);		}

		MonitorState.monitorEnabled = true;
		MonitorState.lastCheckTime = new Date();
	}
	
	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		Log.d("permission", "*** NLService: onNotificationRemoved");
	}
	
	/**
	 * Needs API 21+ and a non-null context; otherwise nothing happens. Access is polled on the
	 * AsyncTask background thread, and MainActivity is started from onPostExecute on the UI
	 * thread. If access never appears within the polling window, no activity is started.
	 */
	public static void launchMainWhenPermitted(final Context context) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				
				if (context != null) {
					AsyncTask<Integer, Void, Void> task = new AsyncTask<Integer, Void, Void>() {
						
						// Written by pollListener on the background thread and read in
						// onPostExecute. AsyncTask makes writes made in doInBackground visible to
						// onPostExecute.
						public boolean connected = false;
						public int attempts = 0;
						
						@Override
						protected Void doInBackground(Integer... params) {
							return pollListener(params);
						}
						
						@Override
						protected void onPostExecute(Void res) {
							showMainIfConnected(res);
						}
						
						@Override
						protected void onPreExecute() {
							super.onPreExecute();
						}
						
						// polls up to 180 times, 800 ms apart
						protected Void pollListener(Integer... params) {
							try {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
									boolean poll = true;
									while(poll) {
										this.connected = NLService.isNotificationAccessGranted(context);
										if (this.connected == false) {
											Thread.sleep(800);
											++this.attempts;
											// attempts goes up after each failed check and its
											// sleep. Polling ends after the 181st failed check,
											// when attempts reaches 181, after about 181 × 800 ms
											// ≈ 145 s of sleeping.
											if (this.attempts > 180) {
												poll = false;
											}
										}
										else {
											poll = false;
										}
									}
								}
								// The result is always null; success is carried in the connected
								// field instead.
								return null;
							}
							catch(Exception ex) {
								// An interrupt during sleep lands here, ending the poll with
								// connected still false.
								ex.printStackTrace();
							}
							return null;
						}
						
						protected void showMainIfConnected(Void res) {
							super.onPostExecute(res);
							
							try {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
									if (this.connected == true) {
										NLService.mainShown =  true;
										
										if (context != null) {
											Intent intent = new Intent();
											intent.setClass(context, MainActivity.class);
											// NEW_TASK is required to start an activity from a
											// non-Activity context, such as the application
											// context passed in by PermissionCheckActivity.
											// CLEAR_TOP clears any activities above an existing
											// MainActivity.
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
											context.startActivity(intent);
										}
										
										System.gc();
									}
								}
							}
							catch(Exception ex) {
								ex.printStackTrace();
								Log.d("permission", "***** Cannot show MainActivity (i)... " + ex.getMessage());
							}
						}
					};
					
					// The Integer argument is passed through to pollListener, which ignores it.
					task.execute(0);
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
			Log.d("permission", "*** Cannot show MainActivity... " + ex.getMessage());
		}
	}
	
	/**
	 * Works the same way as launchMainWhenPermitted, but opens PermissionCheckActivity, so the
	 * checklist comes back to the front once the user enables access in settings. It also sets
	 * mainShown.
	 */
	public static void launchPermissionCheckWhenPermitted(final Context context) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (context != null) {
					AsyncTask<Integer, Void, Void> task = new AsyncTask<Integer, Void, Void>() {
						
						public boolean connected = false;
						public int attempts = 0;
						
						@Override
						protected Void doInBackground(Integer... params) {
							return pollListener(params);
						}
						
						@Override
						protected void onPostExecute(Void res) {
							showChecklistIfConnected(res);
						}
						
						@Override
						protected void onPreExecute() {
							super.onPreExecute();
						}
						
						// polls up to 180 times, 800 ms apart
						protected Void pollListener(Integer... params) {
							try {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
									boolean poll = true;
									while(poll) {
										this.connected = NLService.isNotificationAccessGranted(context);
										if (this.connected == false) {
											Thread.sleep(800);
											++this.attempts;
											if (this.attempts > 180) {
												poll = false;
											}
										}
										else {
											poll = false;
										}
									}
								}
								return null;
							}
							catch(Exception ex) {
								ex.printStackTrace();
							}
							return null;
						}
						
						protected void showChecklistIfConnected(Void res) {
							super.onPostExecute(res);
							
							try {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
									if (this.connected == true) {
										NLService.mainShown =  true;
										
										if (context != null) {
											Intent intent = new Intent();
											intent.setClass(context, PermissionCheckActivity.class);
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
											context.startActivity(intent);
										}
										
										System.gc();
									}
								}
							}
							catch(Exception ex) {
								ex.printStackTrace();
								Log.d("permission", "***** Cannot show MainActivity (i)... " + ex.getMessage());
							}
						}
					};
					
					task.execute(0);
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
			Log.d("permission", "*** Cannot show TrafficIndicatorActivity... " + ex.getMessage());
		}
	}
	
	/**
	 * From API 26 on, disabling and then re-enabling the listener component makes the system drop
	 * the binding and bind it again. The order matters because the last call leaves the component
	 * enabled. DONT_KILL_APP keeps the app's process alive through both changes, and Errors are
	 * caught as well as Exceptions.
	 */
	public static void restartService(Context context) {
		try {
			if (PermissionUtils.isOreoOrAbove() && context != null) {
				Log.d("permission", "*** NLService restartNotificationService4Android8() called");
				
				ComponentName thisComponent = new ComponentName(context, NLService.class);
				PackageManager pm = context.getPackageManager();
				pm.setComponentEnabledSetting(thisComponent, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
				pm.setComponentEnabledSetting(thisComponent, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		catch(Error ex) {
			ex.printStackTrace();
		}
	}
	
	public static boolean isNotificationAccessGranted(Context context) {
		if (context != null) {
			// A null context returns false. Otherwise each enabled listener entry is tested with
			// contains, not equals: for example, an entry "info.x.helper" counts as a match when
			// this app's package is "info.x".
			Set<String> packageNames = NotificationManagerCompat.getEnabledListenerPackages(context);
			boolean enabled = false;
			for (String packageName : packageNames) {
				if (packageName.contains(context.getPackageName())) {
					enabled = true;
				}
			}
			
			return enabled;
		}
		else {
			return false;
		}
	}

	/**
	 * No intent flags are added, so the context must be able to start activities directly, as the
	 * Activity passed by PermissionCheckActivity can.
	 */
	public static void openNotificationAccessSettings(Context context) {
		if (context != null) {
			context.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
		}
	}
}
