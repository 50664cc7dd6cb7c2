/*
 * Runs a long-lived Android service that watches which app is in the foreground and shows a
 * floating panel with that app's dangerous-permission icons for a limited countdown. A background
 * thread wakes once a second, reads the foreground package from usage events (or from running
 * tasks on older releases) and posts it to a main-looper Handler. The Handler decides whether to
 * show, update, count down or hide the panel. Nearly all state is static and shared between that
 * thread, the Handler and the static helpers used by other screens: the overlay view and its
 * WindowManager, the countdown, per-package permission and install-time caches, and the monitoring
 * and stop-request flags. onCreate must run first to set appContext, load Settings2 and fetch
 * system managers, and it starts monitoring only when overlay drawing is allowed; notifications
 * with ids 1234 and 12345 keep the service in the foreground and prompt for missing grants.
 */
package info.selmevia.permissionmonitor;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.service.quicksettings.TileService;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Service whose live object is also published through the static instance field, so static helpers
 * such as promoteToForeground can call startForeground and stopForeground on it.
 */
public class BGService extends Service {

    /**
     * Set true by onCreate and by every start command, and set false only in onDestroy.
     */
    public static boolean running = false;
    /**
     * Loop condition of the monitor thread; setMonitoring and setMonitoringEnabled clear it to
     * stop the loop, and they only start a new thread while it is false.
     */
    public static boolean monitoring = true;
    /**
     * Set in onCreate and cleared in onDestroy; promoteToForeground and demoteFromForeground do
     * nothing to the service while it is null.
     */
    public static BGService instance = null;
    /**
     * Holds the service itself once onCreate has run; the Handler skips all overlay work while it
     * is null, and isServiceRunning reports on it.
     */
    public static Context appContext = null;
    /**
     * Counts monitor ticks; it is reset to 0 past 99999999 so it never overflows, and every 30th
     * tick triggers a garbage collection.
     */
    public static int loopCounter = 0;
    public static Thread monitorThread = null;

    /**
     * Last notification built by showForegroundNotification or showUsageAccessNotification;
     * startForeground reuses it so the service shows whichever of the two was built most recently.
     */
    private static Notification foregroundNotification = null;

    private IntentFilter screenOnFilter;
    private IntentFilter screenOffFilter;
    private ScreenReceiver screenReceiver;

    private IntentFilter connectivityFilter;
    private NetworkChangeReceiver networkReceiver;

    // home key
    private HomeKeyEventBroadCastReceiver homeKeyReceiver;

    // install
    private InstallReceiver installReceiver;
    private IntentFilter installFilter;

    /**
     * Cached result of the usage-access check; refreshSystemInfo sets it, and
     * showForegroundNotification only asks the system again while it is false.
     */
    public static boolean usageAccessGranted = false;
    /**
     * Written by getForegroundPackage on the monitor thread and read by the Handler on the main
     * thread for the whitelist and staleness checks; it is also returned when the last minute has
     * no foreground event.
     */
    private static String lastForegroundPackage = "";
    private static ActivityManager activityManager;
    private static UsageStatsManager usageStatsManager;
    private static PackageManager packageManager;
    public static Handler uiHandler;
    private static NotificationManager notificationManager = null;
    private static DecimalFormat decimalFormat = new DecimalFormat("0.#");
    /**
     * Time of the last vibrating overlay warning; null until the first warning, which sets it to a
     * far-past time so that warning may vibrate.
     */
    private static Date lastNotifyTime = null;
    /**
     * Taken from the "startbyuser" extra of each start intent; when true, handleStartIntent opens
     * MainActivity.
     */
    public boolean startedByUser = false;

    /**
     * Set true whenever the monitor thread's run method ends, by whichever path it leaves the
     * loop.
     */
    public static boolean monitorStopped;

    // 1: foreground package update from monitor thread
    // 2: foreground notification refresh requested
    // 3: stop monitoring
    static {

        // Bound to the main looper so overlay and notification work always runs on the UI thread,
        // even though the monitor thread is the one sending most messages.
        uiHandler = new Handler(Looper.getMainLooper()) {

            // Package seen on the previous tick; it starts empty, so the very first tick counts as
            // a change and resets the countdown.
            private String lastPackage = "";

            // Holder and whitelist result of the tick being handled; they are only used inside
            // case 1.
            private PackageHolder holder;
            private boolean installerOrWhitelisted;

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case 1: {

                        // A message without a holder is dropped before lastPackage is touched.
                        if (null == msg.obj) {
                            return;
                        }

                        holder = (PackageHolder) msg.obj;
                        // Without appContext nothing is drawn, but lastPackage is still updated
                        // below so the countdown logic stays in step.
                        if (null != appContext) {

                            // Checked on every tick because the user can revoke the draw-over-apps
                            // grant in system settings at any moment.
                            boolean canDraw = PermissionUtils.canDrawOverlays(appContext);

                            if (Settings2.indicatorEnabled) {

                                // requestRefresh sets this flag; dismissing the panel here makes
                                // updateOverlayForPackage build a fresh one on this same tick.
                                if (refreshRequested) {
                                    // remove previous overlay
                                    dismissOverlay();
                                    refreshRequested = false;
                                }

                                // Reads the shared field written by getForegroundPackage on the
                                // monitor thread rather than holder.text.
                                installerOrWhitelisted = isInstallerOrWhitelisted(lastForegroundPackage);

                                boolean tooOld = isPackageStale(appContext, lastForegroundPackage);
                                // Whitelisted or long-installed apps get no panel at all: it is
                                // removed from the window, not just hidden, and the countdown is
                                // refilled so the next qualifying app starts with full time.
                                if (installerOrWhitelisted || tooOld) {

                                    resetCountdown();
                                    removeOverlaySafely();
                                    cancelOverlayWarningNotification(appContext);
                                } else {
                                    // Without the overlay grant a warning is posted without asking
                                    // to vibrate and PermissionService6 is started; the countdown
                                    // still runs, but the panel update below is skipped.
                                    if (!canDraw) {
                                        // show permission notification
                                        showOverlayWarningNotification(appContext, false);
                                        startPermissionService(appContext);
                                    } else {
                                        cancelOverlayWarningNotification(appContext);
                                    }

                                    // normal countdown
                                    if (!holder.text.equals(lastPackage)) {
                                        resetCountdown();
                                    } else {
                                        // The countdown is held full while there is no panel,
                                        // while the user is touching it, or while this app's own
                                        // MainActivity is open.
                                        if (overlayView == null || overlayView.isTouched()) {
                                            resetCountdown();
                                        } else {
                                            if (MainActivity.isActive) {
                                                resetCountdown();
                                            } else {
                                                countdown--; // reduce 1 per second
                                            }
                                        }
                                    }

                                    // With countdownInterval 10, the first tick of a new app sets
                                    // 10, the next ten ticks of that app show 9 down to 0, and the
                                    // eleventh makes it -1 and hides the panel; it keeps falling
                                    // and stays hidden until the app changes.
                                    if (countdown < 0) {
                                        hideOverlayView(appContext);

                                        // The permission cache is dropped on each hidden tick so
                                        // the next display of any app reads its grants again.
                                        clearGeneralCache();
                                    } else {
                                        // clearCacheForPackage runs before the update so a visit
                                        // to the installer or settings drops stale grant states
                                        // before they are drawn.
                                        if (overlayView != null) {
                                            overlayView.setPackageName(holder.text);
                                            overlayView.refreshPackage();
                                        }
                                        clearCacheForPackage(holder.text);
                                        // updateOverlayForPackage may create and add the panel
                                        // window, which needs the draw-over-apps grant.
                                        if (canDraw) {
                                            updateOverlayForPackage(appContext, holder.text, countdown);
                                        }
                                    }
                                }
                            } else {

                                // With the indicator turned off in Settings2, the panel and the
                                // overlay warning are both removed.
                                resetCountdown();
                                removeOverlaySafely();
                                cancelOverlayWarningNotification(appContext);
                            }
                        }

                        // Recorded on every path, including whitelisted and disabled ones, so the
                        // next tick compares against the true previous package.
                        lastPackage = holder.text;
                    }
                    break;

                    // Sent by createOverlay after a new panel is added: the new panel gets the
                    // full countdown, it is removed again if the indicator has been turned off,
                    // and the foreground notification is rebuilt to match.
                    case 2:
                        resetCountdown();

                        if (!Settings2.indicatorEnabled) {
                            removeOverlaySafely();
                        }

                        showForegroundNotification(appContext);
                        break;

                    // Stops monitoring; setMonitoringEnabled(false) interrupts the thread,
                    // refreshes the notification and hides the panel.
                    case 3:
                        resetCountdown();

                        setMonitoringEnabled(false, appContext);
                        break;
                }

            }


        };
    }

    /**
     * Seconds of panel time left for the current app, read and written on the main thread; a
     * negative value means the panel is hidden for that app.
     */
    private static int countdown = Settings2.countdownInterval;
    /**
     * Default used until refreshSystemInfo or a configuration change reads the real density level.
     */
    public static int densityLevel = 96;

    /**
     * Reads Settings2 on every call, so a changed interval applies at the next reset without
     * restarting the service.
     */
    public static void resetCountdown() {

        countdown = Settings2.countdownInterval;
    }

    private void initPlaceholder() {
    }

    /**
     * Same removal as dismissOverlay but any exception is caught; removeViewImmediate throws for a
     * view not attached to the window, and in that case the reference is kept.
     */
    private static void removeOverlaySafely() {

        try {
            if (null != windowManager && null != overlayView) {

                windowManager.removeViewImmediate(overlayView);

                overlayView = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes the panel window and drops the reference, so the next updateOverlayForPackage call
     * creates a new panel.
     */
    public static void dismissOverlay() {

        if (null != windowManager && null != overlayView) {

            windowManager.removeViewImmediate(overlayView);

            overlayView = null;
        }
    }

    /**
     * Draws the panel for one package on the main thread: it picks one of three branches by
     * package type, fills the permission icons from a cache or the package manager, sets the
     * countdown text and messages, and applies the hide-system setting.
     */
    private static void updateOverlayForPackage(Context context, String packageName, int countdown) {

        if (null == context) {
            return;
        }

        if (null == packageName) {
            return;
        }

        // clear previous
        if (null != overlayView) {

            // The no-permission text is hidden first so it only shows again when the package
            // handled below declares no dangerous permission.
            overlayView.setTvNoPermissionVisible(false);
        }

        // check data first
        if (PermissionUtils.isPackageInstallerPackage(packageName)) {

            if (null != windowManager && null != overlayView) {
                windowManager.removeViewImmediate(overlayView);

                overlayView = null;
            }
        } else if ((Settings2.hideLauncherApps && PermissionUtils.isHomeLauncherPackage(context, packageName)) || PermissionUtils.isSettingsPackage(packageName) || PermissionUtils.isSystemUiPackage(packageName)) {

            resetCountdown();
            // skip this context app
            if (null != overlayView) {

                overlayView.resetIcons();
                overlayView.setMessage("");
                overlayView.setVisibility(View.GONE);
            }
        } else if (null != packageManager) {

            if (null == overlayView) {

                // createOverlay also posts message 2, which refills the countdown again once this
                // tick has finished.
                createOverlay(context);
            }

            overlayView.setPackageName(packageName);
            overlayView.resetIcons();
            overlayView.setVisibility(View.VISIBLE);

            overlayView.setCounterText(countdown);

            // Both values end up taken from the last permission item; a targetSdk of 0 means the
            // target release is unknown.
            int targetSdk = 0;
            boolean isSystem = false;

            // get from cache if any
            ArrayList<PermissionItem> permissionItems = new ArrayList<>();
            // The cache is bypassed while an installer event was seen in the last minute, so
            // grants changed by an install are reread; the fresh list is still stored for later
            // ticks.
            if (permissionCache.containsKey(packageName) && !installerInForeground) {

                permissionItems = permissionCache.get(packageName);
            } else {
                permissionItems = PermissionUtils.getDangerousPermissions(packageManager, packageName);

                permissionCache.put(packageName, permissionItems);
            }

            // Each item lights its group's icon; when several items map to the same icon the later
            // one in the list decides its color.
            for (int i = 0; i != permissionItems.size(); i++) {
                PermissionItem item = permissionItems.get(i);

                targetSdk = item.targetSdkVersion;
                isSystem = item.systemApp;

                // Returns null for permissions outside the known platform groups, and those items
                // add no icon.
                ImageView icon = getPermissionIcon(item.permissionInfo, item.granted);
                if (icon != null) {
                    icon.setVisibility(View.VISIBLE);

                    // Granted permissions of apps targeting 23 or higher get the accent color,
                    // granted ones of older targets get black, and ungranted ones get the tint
                    // color; for example a granted CAMERA on target 28 shows an accent camera
                    // icon.
                    if (item.granted) {
                        if (targetSdk >= Build.VERSION_CODES.M) {
                            // granted
                            icon.setColorFilter(FloatingPanel.accentColor);
                        } else {
                            // granted
                            icon.setColorFilter(FloatingPanel.blackColor);
                        }
                    } else {
                        icon.setColorFilter(FloatingPanel.iconTintColor);
                    }
                }
            }

            // no dangerous permission at all
            boolean noPermission = false;
            // With no dangerous permission there is no item to read, so the target release and
            // system flag are fetched directly.
            if (permissionItems.size() == 0) {

                noPermission = true;

                targetSdk = PermissionUtils.getTargetSdkVersion(packageManager, packageName);
                isSystem = PermissionUtils.isSystemSigned(context, packageName);

                overlayView.setNoPermissionMessage(context.getString(R.string.no_dangerous_permission));
                overlayView.setTvNoPermissionVisible(true);
            }

            // An unknown target release clears the message text instead of changing its
            // visibility.
            if (targetSdk > 0) {
                if (PermissionUtils.isMarshmallowOrAbove()) {
                    // old permission model below target sdk 23
                    if (targetSdk < Build.VERSION_CODES.M) {
                        // Apps targeting below 23 receive their permissions at install time, so
                        // the old-model message is only shown when such an app actually declares
                        // dangerous permissions.
                        if (!noPermission) {
                            overlayView.setMessage(context.getString(R.string.old_permission_model));
                            overlayView.setMessageVisible(true);
                        } else {
                            overlayView.setMessageVisible(false);
                        }

                    } else {
                        overlayView.setMessageVisible(false);
                    }

                } else {
                    // do not show warning below android 6.0
                    overlayView.setMessageVisible(false);
                }
            } else {
                overlayView.setMessage("");
            }

            // if movable, show menu only for other apps
            if (Settings2.movable) {
                // Compares against this app's own package name to tell its own screens from other
                // apps.
                if (packageName.equals(context.getPackageName())) {
                    // own app

                    overlayView.updateMenuVisibility(true);
                } else {

                    // updateMenuVisibility receives false only for other apps on a movable panel,
                    // and true for this app and for every fixed panel.
                    overlayView.updateMenuVisibility(false);
                }

            } else {
                // a fixed panel can't be tapped, so never show menu

                overlayView.updateMenuVisibility(true);
            }

            // check hide system configuration
            if (Settings2.hideSystemApps) {
                // The whole panel is hidden after the icons are set; isSystem comes from the last
                // permission item or, when there are none, from isSystemSigned.
                if (isSystem) {
                    // is system and need to hide
                    overlayView.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Picks the mapping by runtime release; both mappings return icons held by overlayView, so the
     * panel must exist before this is called.
     */
    private static ImageView getPermissionIcon(PermissionInfo permissionInfo, boolean isGranted) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            return getPermissionIconByGroup(permissionInfo, isGranted);
        } else {

            return getPermissionIconLegacy(permissionInfo);
        }

    }

    /**
     * Strips the platform group prefix and matches keywords in order; MICROPHONE is tested before
     * PHONE because "MICROPHONE" contains "PHONE". Any other group, a missing group or an
     * exception gives null.
     */
    private static ImageView getPermissionIconByGroup(PermissionInfo permissionInfo, boolean isGranted) {

        String name = "";

        try {
            if (null != permissionInfo) {

                if (null != permissionInfo.group) {

                    name = permissionInfo.group;
                    // Only platform permission groups are mapped; a custom group name falls
                    // through to null.
                    if (name.contains("android.permission-group.")) {

                        name = name.replace("android.permission-group.", "");

                        if (name.contains("CALENDAR")) {

                            return overlayView.calendarIcon;
                        } else if (name.contains("CAMERA")) {

                            return overlayView.cameraIcon;
                        } else if (name.contains("CONTACTS")) {

                            return overlayView.contactIcon;
                        } else if (name.contains("LOCATION")) {

                            return overlayView.locationIcon;
                        } else if (name.contains("MICROPHONE")) {

                            return overlayView.micIcon;
                        } else if (name.contains("PHONE")) {

                            return overlayView.phoneIcon;
                        } else if (name.contains("SENSORS")) {

                            return overlayView.sensorIcon;
                        } else if (name.contains("SMS")) {

                            return overlayView.smsIcon;
                        } else if (name.contains("STORAGE")) {

                            return overlayView.storageIcon;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Older releases are mapped by permission name first and by group second, and the group must
     * still carry the platform prefix; for example READ_EXTERNAL_STORAGE matches EXTERNAL_STORAGE
     * and gets the storage icon, and RECORD_AUDIO gets the microphone icon.
     */
    private static ImageView getPermissionIconLegacy(PermissionInfo permissionInfo) {

        String name = "";

        try {
            if (null != permissionInfo) {

                if (null != permissionInfo.group) {

                    name = permissionInfo.group;
                    if (name.contains("android.permission-group.")) {

                        // The stripped group name is only used by the group checks after the name
                        // checks.
                        name = name.replace("android.permission-group.", "");

                        if (permissionInfo.name.contains("CAMERA")) {

                            return overlayView.cameraIcon;
                        } else if (permissionInfo.name.contains("RECORD_AUDIO")) {

                            return overlayView.micIcon;
                        } else if (permissionInfo.name.contains("SMS")) {

                            return overlayView.smsIcon;
                        } else if (permissionInfo.name.contains("CONTACTS")) {

                            return overlayView.contactIcon;
                        } else if (permissionInfo.name.contains("EXTERNAL_STORAGE")) {

                            return overlayView.storageIcon;
                        } else if (permissionInfo.name.contains("CALENDAR")) {

                            return overlayView.calendarIcon;
                        } else if (name.contains("CALENDAR")) {

                            return overlayView.calendarIcon;
                        } else if (name.contains("CAMERA")) {

                            return overlayView.cameraIcon;
                        } else if (name.contains("CONTACTS")) {

                            return overlayView.contactIcon;
                        } else if (name.contains("LOCATION")) {

                            return overlayView.locationIcon;
                        } else if (name.contains("MICROPHONE")) {

                            return overlayView.micIcon;
                        } else if (name.contains("PHONE")) {

                            return overlayView.phoneIcon;
                        } else if (name.contains("SENSORS")) {

                            return overlayView.sensorIcon;
                        } else if (name.contains("SMS")) {

                            return overlayView.smsIcon;
                        } else if (name.contains("STORAGE")) {

                            return overlayView.storageIcon;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {

        // Runs on every start, including a sticky restart by the system, which delivers a null
        // intent.
        handleStartIntent(intent);

        // make it will be restarted when killed by system
        return START_STICKY;
    }

    /**
     * Reads the start source, promotes the service to the foreground in a way that depends on
     * release and settings, and opens MainActivity for user starts; any exception is caught and
     * printed.
     */
    private void handleStartIntent(Intent intent) {

        try {

            // A null intent comes from a sticky restart by the system, so it never counts as a
            // user start.
            if (null == intent) {
                startedByUser = false;
            } else {

                startedByUser = intent.getBooleanExtra("startbyuser", false);
            }

            running = true;

            // start foreground service
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Releases before Jelly Bean MR2 are promoted with an empty Notification instead
                // of the built one.
                startForeground(1234, new Notification());

            } else {
                // With the indicator enabled the real notification is built first; it may be the
                // usage-access request instead of the running notice.
                if (Settings2.indicatorEnabled) {

                    showForegroundNotification(appContext);

                    if (foregroundNotification != null) {

                        if (PermissionUtils.isApi27OrAbove()) {
                            startForeground(1234, foregroundNotification);
                        } else {
                            startForeground(1234, foregroundNotification);
                        }
                    } else if (jobSchedulerEnabled) {
                        // always promote to foreground

                        startForeground(1234, new Notification());
                    }
                } else {

                    // After startForegroundService on Android 8 and later the platform requires
                    // startForeground, so an empty Notification is used when no built one is
                    // available.
                    if (jobSchedulerEnabled) {
                        // always promote to foreground

                        startForeground(1234, new Notification());
                    }
                }

            }

            // started by user: open main screen
            if (startedByUser) {

                // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP brings
                // an existing MainActivity to the front instead of stacking another.
                Intent startIntent = new Intent();
                startIntent.setClass(this, MainActivity.class);
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(startIntent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the notification and promotes the running service with it, or with an empty
     * Notification if none could be built.
     */
    public static void promoteToForeground(Context context) {

        if (null != instance) {

            showForegroundNotification(context);

            if (foregroundNotification != null) {

                instance.startForeground(1234, foregroundNotification);
            } else {

                instance.startForeground(1234, new Notification());
            }

            Log.d("permission", "To high priority");
        }
    }

    /**
     * stopForeground(true) also removes the service's notification.
     */
    public static void demoteFromForeground() {

        if (null != instance) {

            instance.stopForeground(true);
        }

        Log.d("permission", "To low priority");
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Creates the service state in order: context and channels, settings, system managers,
        // then, only with the overlay grant, receivers, the panel, the monitor thread, the
        // notification, the tile and the restart job.
        Log.d("permission", "***** RESTARTED BY SYSTEM ******");

        running = true;
        appContext = this;

        // Channels are created before any notification is posted, since Android 8 and later need
        // them.
        PermissionUtils.createNotificationChannels(appContext);

        instance = this;

        // Settings are loaded before refreshSystemInfo and the overlay because both read Settings2
        // static fields.
        Settings2.getInstance(appContext).loadSettings();

        initPlaceholder();

        refreshSystemInfo();

        // Receivers, the panel and the monitor thread all depend on the draw-over-apps grant;
        // without it the service stops itself.
        if (PermissionUtils.canDrawOverlays(appContext)) {
            registerReceivers();
            refreshOverlay();

            onOverlayContextChanged(appContext);

            startMonitorThread(appContext);
            showForegroundNotification(appContext);

            requestTileUpdate(appContext);

            // jobSchedulerEnabled is true on Android 8 and later, where a periodic job is
            // scheduled to restart the service.
            if (jobSchedulerEnabled) {
                scheduleRestartJob(appContext);
            }
        } else {
            Log.d("permission", "Service onCreate, cannot draw overlay");

            stopSelfSafely();
        }
    }

    /**
     * On Android 7 and later asks the system to bind the quick-settings tile service so the tile
     * can redraw its state.
     */
    public static void requestTileUpdate(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && null != context) {

            TileService.requestListeningState(context, new ComponentName(context, AppTileService4Android7.class));
        }
    }

    /**
     * Fixed at class load from the runtime release; it selects the Android 8 paths for foreground
     * promotion, channels and the restart job.
     */
    public static boolean jobSchedulerEnabled = PermissionUtils.isOreoOrAbove();

    /**
     * Before stopping, Android 6 and later post the overlay warning with a vibration request and
     * start PermissionService6.
     */
    private void stopSelfSafely() {

        if (PermissionUtils.isMarshmallowOrAbove()) {

            // show permission notification
            showOverlayWarningNotification(appContext, true);

            startPermissionService(appContext);
        }

        stopSelf();
    }

    public static void startPermissionService(Context context) {

        if (null != context) {

            PermissionService6.startSelf(context);
        }
    }

    /**
     * Posts the ongoing overlay-permission warning under id 12345; tapping it or its OK action
     * sends a broadcast to PermissionReceiver, and addNotification allows vibration at most once
     * per 30 minutes.
     */
    @SuppressLint("NewApi")
    public static void showOverlayWarningNotification(Context context, boolean addNotification) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (notificationManager == null) {
                notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            }

            Notification notification = new Notification();

            // clicking on the notification
            Intent intent = new Intent();
            // The same broadcast intent serves both the tap on the notification and its OK action
            // below.
            intent.setClass(context, PermissionReceiver.class);
            PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            String app_name = context.getString(R.string.app_name);
            String msg = context.getString(R.string.please_grant_permission_draw_over_apps);

            Notification.Builder builder = new Notification.Builder(context);

            builder.setSmallIcon(R.drawable.ic_stat_permission_warning);
            builder.setTicker(context.getString(R.string.app_name));
            builder.setWhen(0);

            builder.setColor(Color.RED);
            builder.setOngoing(true);

            builder.setPriority(Notification.PRIORITY_HIGH);

            Calendar cal = Calendar.getInstance();

            // The first call starts the clock far in the past so the first warning that asks to
            // vibrate does vibrate.
            if (lastNotifyTime == null) {

                resetLastNotifyTime();
            }

            // vibrate at most once per 30 minutes
            if (addNotification) {
                // The Handler always passes false, so only stopSelfSafely can vibrate; for example
                // warnings at minutes 0, 20 and 31 vibrate at 0 and 31 but not at 20, and
                // cancelOverlayWarningNotification resets the clock.
                if (!PermissionUtils.isWithinSeconds(cal.getTime(), lastNotifyTime, 1800)) {
                    builder.setVibrate(new long[]{0, 300});
                    lastNotifyTime = Calendar.getInstance().getTime();
                }
            }

            builder.addAction(0, context.getString(R.string.ok), contentIntent);

            builder.setContentTitle(app_name);
            builder.setContentText(msg);
            builder.setContentIntent(contentIntent);

            // From Android 7 the warning is minimized and the message moves into the title line.
            if (PermissionUtils.isNougatOrAbove()) {
                builder.setPriority(Notification.PRIORITY_MIN);
                builder.setContentTitle(msg);
                builder.setContentText(null);
            }


            if (jobSchedulerEnabled) {
                builder.setChannelId(PermissionUtils.getDefaultChannelId()); // for Android 8
            }

            notification = builder.build();

            PermissionUtils.enableMiuiNotificationIcon(notification);

            // Id 12345 differs from the foreground id 1234, so the warning and the service
            // notification show side by side.
            notificationManager.notify(12345, notification);
        }
    }


    /**
     * Schedules, on Android 8 and later, a periodic job run by Restart4Android8JobService under
     * job id 11101; failures are caught and printed.
     */
    private static void scheduleRestartJob(Context context) {

        try {

            if (null == context) {
                return;
            }

            if (jobSchedulerEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

                // Cancelling the same job id first makes each call replace the earlier schedule
                // instead of adding to it.
                jobScheduler.cancel(11101);

                // Android 8 +, run as job
                JobInfo.Builder builder = new JobInfo.Builder(11101, new ComponentName(context, Restart4Android8JobService.class));

                // The job only runs while some network connection is available.
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

                builder.setBackoffCriteria(60 * 1000, JobInfo.BACKOFF_POLICY_LINEAR);
                // Fifteen minutes is the shortest period JobScheduler accepts for periodic jobs.
                builder.setPeriodic(15 * 60 * 1000);
                builder.setRequiresCharging(false);
                builder.setPersisted(false); // no persist when reboot

                // Schedule job
                jobScheduler.schedule(builder.build());
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Rebuilds the panel from scratch and then reapplies its gravity to the window layout.
     */
    public void refreshOverlay() {

        createOverlay(appContext);

        // move position if adjusted by settings
        updateOverlayLayout();
    }

    /**
     * Only acts once a panel window exists; it pushes the current params back to the
     * WindowManager.
     */
    private void updateOverlayLayout() {

        if (null != windowManager && null != overlayView && null != overlayParams) {
            setOverlayGravity(overlayParams);
            windowManager.updateViewLayout(overlayView, overlayParams);
        }

    }

    /**
     * Left and top gravity make the x and y used by moveTo offsets from the top-left corner of the
     * screen.
     */
    public static void setOverlayGravity(WindowManager.LayoutParams layoutParams) {

        if (null != layoutParams) {
            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        }

    }

    /**
     * Replaces any existing panel with a new FloatingPanel window, places it for the current
     * orientation and posts message 2 so the Handler refills the countdown and rebuilds the
     * notification.
     */
    private static void createOverlay(Context context) {

        if (null == context) {
            return;
        }

        try {
            // The previous panel is removed first so at most one panel window stays attached; a
            // failure to remove is printed and ignored.
            if (null != windowManager && null != overlayView) {
                windowManager.removeViewImmediate(overlayView);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Get a reference to the WindowManager
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // Set the initial place on the screen
        overlayParams = new WindowManager.LayoutParams();
        // Android 8 and later only allow the application overlay window type for apps drawing over
        // others.
        overlayParams.type = getOverlayType();
        overlayParams.format = PixelFormat.TRANSPARENT;

        // don't take focus
        overlayParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Together with FLAG_NOT_FOCUSABLE this keeps the keyboard and focus with the app
        // underneath.
        overlayParams.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;

        if (!Settings2.movable) {
            // A fixed panel lets every touch pass through to the app below it.
            overlayParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }

        // default, leftTop
        setOverlayGravity(overlayParams);
        overlayParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        overlayParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // define floating panel instance
        overlayView = new FloatingPanel(context, windowManager, overlayParams);
        // construct FloatingPanel
        overlayView.init();

        // Add the view to the window
        windowManager.addView(overlayView, overlayParams);

        // Moves the panel to the configured portrait or landscape position.
        updateOverlayAppearance(context);

        // refresh notification state
        Message message = new Message();
        // Posted rather than handled at once, so the refill runs after the Handler message
        // currently in progress.
        message.what = 2;
        uiHandler.sendMessage(message);
    }

    /**
     * Chooses the overlay window type by runtime release.
     */
    private static int getOverlayType() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    }

    /**
     * Replaces any running monitor thread with a new one that samples the foreground package once
     * a second and posts it to the Handler until monitoring is turned off or the app is set to
     * exit.
     */
    private static void startMonitorThread(final Context context) {

        // The old thread is interrupted and its reference dropped before a new thread is created.
        if (monitorThread != null) {
            monitorThread.interrupt();
            monitorThread = null;
        }

        monitorThread = new Thread() {
            @Override
            public void run() {
                super.run();

                loopCounter = 0;
                try {
                    while (monitoring && !Settings2.exitEnabled) {

                        loopCounter++;
                        // Keeps the counter bounded so the modulo below stays valid.
                        if (loopCounter > 99999999) {
                            loopCounter = 0;
                        }

                        // With the one-second sleep this runs about every 30 seconds.
                        if (loopCounter % 30 == 0) {
                            // call gc every 30 loops
                            System.gc();
                        }

                        // The sleep comes first, so the first sample is taken about a second after
                        // start, and an interrupt during it lands in the InterruptedException
                        // handler.
                        Thread.sleep(1000);
                        PackageHolder holder = new PackageHolder();

                        // check screen on
                        if (PermissionUtils.isScreenOn(context)) {

                            // Runs on this worker thread and also updates lastForegroundPackage
                            // and installerInForeground.
                            holder.text = getForegroundPackage(context);

                            // refresh UI by message
                            Message msgupdate = new Message();
                            msgupdate.obj = holder;
                            msgupdate.what = 1;
                            uiHandler.sendMessage(msgupdate);
                        } else {
                            Log.d("permission", "LONG SLEEP...");

                            setMonitoring(false, context);
                        }
                    }
                } catch (InterruptedException ex) {
                    Log.d("permission", "Thread stopped (INT USER) -------------------------");

                    // An interrupt that was asked for only clears the flag; any other interrupt
                    // restarts monitoring with a new thread.
                    if (threadStopRequested) {
                        threadStopRequested = false;
                    } else {
                        ex.printStackTrace();

                        threadStopRequested = false;
                        restartMonitorThread();
                    }

                } catch (Exception ex) {
                    Log.d("permission", "Thread stopped (EX) -------------------------");

                    ex.printStackTrace();
                }

                monitorStopped = true;
            }
        };

        monitorThread.start();


    }

    /**
     * On Android 6 and later, drops the whole permission cache while the package installer or the
     * settings app is in front, since grants can change there.
     */
    private static void clearCacheForPackage(String packageName) {

        try {
            if (PermissionUtils.isMarshmallowOrAbove()) {

                if (null != packageName) {

                    if (packageName.contains(".android.packageinstaller")) {
                        // clear first (because permission states changed)

                        permissionCache.clear();
                    } else if (packageName.equals("com.android.settings")) {
                        // clear first (because permission states changed)

                        permissionCache.clear();
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts a new monitor thread with the service context after an unexpected interrupt.
     */
    private static void restartMonitorThread() {

        Log.d("permission", "Thread Restarted (Program) *******");
        startMonitorThread(appContext);

    }

    /**
     * Refills the countdown, reads density and usage access, and fetches the notification, package
     * and activity managers that later methods rely on; nothing happens before appContext is set.
     */
    private void refreshSystemInfo() {

        if (null == appContext) {
            return;
        }

        // clear countdown
        resetCountdown();

        // check xiaomi
        isMiui = PermissionUtils.isXiaomiDevice();
        // Probes whether the vendor notification extra can be created, so
        // applyMiuiNotificationExtra only tries it when this succeeded.
        miuiIconEnabled = checkMiuiNotificationSupport();

        densityLevel = PermissionUtils.getDensityLevel(appContext);

        // Get memory info
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager memoryActivityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);

        memoryActivityManager.getMemoryInfo(memoryInfo);

        // check condition
        usageAccessGranted = PermissionUtils.hasUsageStatsPermission(appContext);

        if (null == notificationManager) {
            notificationManager = (NotificationManager) appContext.getSystemService(NOTIFICATION_SERVICE);
        }

        if (null == packageManager) {
            packageManager = appContext.getPackageManager();
        }

        if (null == activityManager) {
            activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        }
    }

    /**
     * Turning off interrupts the thread, refreshes the notification and hides the panel, but only
     * if a thread exists; turning on starts a thread and refreshes the notification.
     */
    public static void setMonitoringEnabled(boolean enabled, Context context) {

        if (!enabled) {
            monitoring = false;

            if (null != monitorThread) {

                // The flag is set before interrupting so the thread's handler stops instead of
                // restarting.
                threadStopRequested = true;
                monitorThread.interrupt();
                monitorThread = null;

                // refresh notification
                showForegroundNotification(context);

                // hide floating
                hideOverlayView(context);
            }
        } else {

            // Requiring both a stopped state and no thread keeps repeated calls from starting
            // duplicate threads.
            if (!monitoring && null == monitorThread) {
                monitoring = true;

                startMonitorThread(context);

                // refresh notification
                showForegroundNotification(context);
            }
        }

    }

    /**
     * Same start and stop rules as setMonitoringEnabled but without touching the notification or
     * the panel; the monitor thread itself uses it when the screen turns off.
     */
    public static void setMonitoring(boolean enabled, Context context) {

        if (!enabled) {
            monitoring = false;

            if (null != monitorThread) {

                threadStopRequested = true;
                monitorThread.interrupt();
                monitorThread = null;
            }
        } else {

            if (!monitoring && null == monitorThread) {
                monitoring = true;

                startMonitorThread(context);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears running and instance, refills the countdown, stops the monitor thread and
        // unregisters receivers; the panel window is not touched here.
        running = false;

        instance = null;

        resetCountdown();

        // stop watcher thread
        threadStopRequested = true;
        if (null != monitorThread) {

            monitorThread.interrupt();
        }

        unregisterReceivers();
    }

    /**
     * Registers for screen on and off, connectivity changes, the home key and package installs and
     * removals; it runs only from onCreate when the overlay grant is present.
     */
    private void registerReceivers() {

        // Register for the particular broadcast based on ACTION string
        screenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);

        // Create a receiver object
        screenReceiver = new ScreenReceiver();

        // Register the receiver to be called
        this.registerReceiver(screenReceiver, screenOnFilter);
        // One ScreenReceiver object receives both the on and the off broadcasts.
        this.registerReceiver(screenReceiver, screenOffFilter);

        // Register network info change receiver
        connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        networkReceiver = new NetworkChangeReceiver();
        this.registerReceiver(networkReceiver, connectivityFilter);

        // home
        homeKeyReceiver = new HomeKeyEventBroadCastReceiver();
        // The system sends ACTION_CLOSE_SYSTEM_DIALOGS when the home key is pressed, among other
        // cases.
        this.registerReceiver(homeKeyReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        // for installing
        installReceiver = new InstallReceiver();
        installFilter = new IntentFilter();
        // Package added and removed broadcasts carry a package: data URI, so the filter needs this
        // scheme to match them.
        installFilter.addDataScheme("package");
        installFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        installFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);

        this.registerReceiver(installReceiver, installFilter);
    }

    private void onOverlayContextChanged(Context context) {
    }

    /**
     * Each receiver is unregistered only if it was created, and all references are cleared; an
     * exception from any unregister is printed and skips the rest.
     */
    private void unregisterReceivers() {

        try {
            // unregister receiver
            if (null != screenReceiver) {
                this.unregisterReceiver(screenReceiver);
            }
            screenReceiver = null;

            if (null != networkReceiver) {
                this.unregisterReceiver(networkReceiver);
            }
            networkReceiver = null;

            // home
            if (null != homeKeyReceiver) {
                this.unregisterReceiver(homeKeyReceiver);
            }
            homeKeyReceiver = null;

            // install
            if (null != installReceiver) {
                this.unregisterReceiver(installReceiver);
            }
            installReceiver = null;

        } catch (Exception ex) {

            ex.printStackTrace();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // On rotation or another configuration change, system info and the notification are
        // refreshed and the permission cache is cleared.
        if (null != appContext) {

            onOverlayContextChanged(appContext);

            refreshSystemInfo();

            // get new density level
            densityLevel = PermissionUtils.getDensityLevel(appContext);

            showForegroundNotification(appContext);

            // clear cached permissions
            clearGeneralCache();
        }
    }

    /**
     * Set by refreshSystemInfo from PermissionUtils.isXiaomiDevice.
     */
    public static boolean isMiui = false;
    public static boolean miuiIconEnabled = false;

    // check MIUI device to prevent crash and selectively enable small icon
    private static boolean checkMiuiNotificationSupport() {

        // Returns true only if android.app.MiuiNotification can be created and its customizedIcon
        // field set; a missing class or field, or any Error, gives false.
        try {
            if (PermissionUtils.isXiaomiDevice()) {

                Object miuiNotification = Class.forName("android.app.MiuiNotification").newInstance();

                // set private field
                Field customizedIcon = miuiNotification.getClass().getDeclaredField("customizedIcon");
                customizedIcon.setAccessible(true);
                customizedIcon.set(miuiNotification, true);

                // success run and get instance
                return true;
            }
        } catch (Exception ex) {
            // god (crash free) forgive me!

            return false;
        } catch (Error ex) {
            // god (crash free) forgive me!

            return false;
        }

        return false;
    }

    /**
     * Posts or updates the ongoing service notification under id 1234 and stores it in
     * foregroundNotification; on Lollipop without usage access it posts the usage-access request
     * instead and returns.
     */
    public static void showForegroundNotification(Context context) {

        if (null == context) {
            return;
        }

        if (null == notificationManager) {
            notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        }

        if (PermissionUtils.isLollipopByRelease()) {
            // check permission granted

            if (!usageAccessGranted) {
                // Asks the system again only while the cached flag is false; once granted it is
                // never rechecked here.
                usageAccessGranted = PermissionUtils.hasUsageStatsPermission(context);

                if (!usageAccessGranted) {
                    // show getting permission notification

                    showUsageAccessNotification(context);

                    return;
                }
            }
        }

        // Prepare intent which is triggered if the
        // notification is selected
        Intent mainIntent = new Intent(context, MainActivity.class);
        // A unique action makes the intent differ under Intent.filterEquals from earlier ones, so
        // the PendingIntent is not matched to a previous one.
        mainIntent.setAction(Long.toString(new Date().getTime()));
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, mainIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Build notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, PermissionUtils.getDefaultChannelId());

        builder
                .setSmallIcon(R.drawable.ic_notify)
                .setAutoCancel(false)
                .setOngoing(true)
                .setWhen(0)
                .setContentIntent(pIntent);

        String text = context.getString(R.string.permission_monitor_running);
        // With the indicator off the notification stays but shows the disabled text.
        if (!Settings2.indicatorEnabled) {
            text = context.getString(R.string.disabled);
        }

        // From Android 7 only a title is shown; older releases show the app name as title and the
        // status as text.
        if (PermissionUtils.isNougatOrAbove()) {
            builder.setContentTitle(text);
        } else {
            builder.setContentTitle(context.getString(R.string.app_name));
            builder.setContentText(text);
        }

        // Both calls end at minimum priority and, on Android 8 and later, the minimum channel,
        // replacing the default channel given to the builder.
        setLowPriorityChannel(builder);
        setLowPriorityChannelFor(context, builder);

        foregroundNotification = builder.build();

        applyMiuiNotificationExtra(foregroundNotification);

        // Posting under the foreground id replaces the notification already shown for the running
        // service.
        notificationManager.notify(1234, foregroundNotification);
    }

    /**
     * Attaches a MiuiNotification object with customizedIcon set to the notification's
     * extraNotification field by reflection, only when the earlier probe succeeded; every failure
     * is swallowed.
     */
    private static void applyMiuiNotificationExtra(Notification notification) {

        try {
            if (null != notification) {

                if (miuiIconEnabled) {

                    Object miuiNotification = Class.forName("android.app.MiuiNotification").newInstance();

                    // set private field
                    Field customizedIcon = miuiNotification.getClass().getDeclaredField("customizedIcon");
                    customizedIcon.setAccessible(true);
                    customizedIcon.set(miuiNotification, true);

                    // do real assignment for extra notification
                    Field extraNotificationField = notification.getClass().getField("extraNotification");
                    extraNotificationField.setAccessible(true);
                    extraNotificationField.set(notification, miuiNotification);
                }
            }
        } catch (Exception ex) {
            // god (crash free) forgive me!
        } catch (Error ex) {
            // god (crash free) forgive me!
        }
    }

    /**
     * Posts the usage-access request under the foreground id 1234 and stores it as
     * foregroundNotification; with the indicator off it cancels that id and posts nothing.
     */
    private static void showUsageAccessNotification(Context context) {

        if (null == context) {
            return;
        }

        if (null == notificationManager) {
            notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        }

        if (null == packageManager) {
            packageManager = context.getPackageManager();
        }

        // A disabled indicator removes any existing notification with the foreground id rather
        // than asking for usage access.
        if (!Settings2.indicatorEnabled) {

            if (null != notificationManager) {
                notificationManager.cancel(1234);
            }
            return;
        }

        // Prepare intent which is triggered if the
        // notification is selected
        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.setAction(Long.toString(new Date().getTime()));
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, mainIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Build notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, PermissionUtils.getMinChannelId());

        builder.setSmallIcon(R.drawable.ic_notify)
                .setAutoCancel(false)
                .setOngoing(true)

                .setContentIntent(pIntent);

        builder.setContentTitle(context.getString(R.string.permission_request));

        String text = context.getString(R.string.require_usage_access_permission);
        builder.setContentText(text);

        setLowPriorityChannel(builder);
        setLowPriorityChannelFor(context, builder);

        foregroundNotification = builder.build();

        applyMiuiNotificationExtra(foregroundNotification);

        notificationManager.notify(1234, foregroundNotification);
    }

    /**
     * Applies the same minimum priority and channel as setLowPriorityChannel when a builder is
     * given.
     */
    private static void setLowPriorityChannelFor(Context context, NotificationCompat.Builder builder) {

        if (null != builder) {

            setLowPriorityChannel(builder);
        }
    }

    /**
     * Sets minimum priority, and on Android 8 and later also switches the builder to the minimum
     * channel id.
     */
    private static void setLowPriorityChannel(NotificationCompat.Builder builder) {

        if (null != builder) {

            builder.setPriority(NotificationCompat.PRIORITY_MIN); // hide for low priority

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(PermissionUtils.getMinChannelId()); // for Android 8
            }
        }
    }

    /**
     * Dangerous-permission lists per package, reused across ticks until cleared by a configuration
     * change, an installer or settings visit, or a hidden-panel tick.
     */
    private static Hashtable<String, ArrayList<PermissionItem>> permissionCache = new Hashtable<String, ArrayList<PermissionItem>>();
    private static Hashtable<String, Boolean> appFlagCache = new Hashtable<String, Boolean>();

    /**
     * Set by getForegroundPackage on the monitor thread when any event in the last minute came
     * from an installer class; updateOverlayForPackage then bypasses the permission cache.
     */
    private static boolean installerInForeground = false;

    /**
     * Drops every cached permission list, so each package's grants are read again when next drawn.
     */
    public static void clearGeneralCache() {
        Log.d("permission", "*** Clear General Cache...");

        permissionCache.clear();
    }

    /**
     * Removes the service notification with id 1234.
     */
    public static void cancelForegroundNotification(Context context) {
        if (null == notificationManager) {
            notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        }

        notificationManager.cancel(1234);
    }

    /**
     * Returns the package now in front: this app's own name while MainActivity is active, the
     * newest move-to-foreground event of the last minute on Lollipop and later, or the top running
     * task on older releases; most paths also store it in lastForegroundPackage.
     */
    @SuppressLint("NewApi")
    public static String getForegroundPackage(Context context) {

        // own activity in front
        if (MainActivity.isActive && null != MainActivity.instance) {

            lastForegroundPackage = context.getPackageName();
            return context.getPackageName();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            String currentApp = "";
            if (null == usageStatsManager) {
                usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            }

            long now = System.currentTimeMillis();

            // collect foreground events of the last minute
            List<UsageEvents.Event> appEventStats = new ArrayList<>();

            // Only the last 60 seconds of usage events are read, so an app in front longer than
            // that yields no event and the previous result is reused.
            long beginTime = now - 60 * 1000;
            UsageEvents usageEvents = usageStatsManager.queryEvents(beginTime, now);
            boolean hasInstaller = false;

            if (null != usageEvents) {
                while (usageEvents.hasNextEvent()) {
                    UsageEvents.Event event = new UsageEvents.Event();
                    usageEvents.getNextEvent(event);

                    int eventType = event.getEventType();
                    String eventClass = event.getClassName();
                    if (eventClass != null) {
                        // An installer class seen in any event type of the window sets the flag,
                        // not only foreground events.
                        if (eventClass.contains(".android.packageinstaller")) {
                            hasInstaller = true;
                        }
                    }

                    // Only move-to-foreground events can name the foreground app.
                    if (UsageEvents.Event.MOVE_TO_FOREGROUND == eventType) {

                        // Events from one named install-monitor activity class are left out so
                        // they never count as the foreground app.
                        if (eventClass != null && !eventClass.equals("com.estrongs.android.pop.app.InstallMonitorActivity")) {

                            appEventStats.add(event);
                        }
                    }
                }

            }

            if (hasInstaller) {

                installerInForeground = true;
            } else {

                installerInForeground = false;
            }

            if (null != appEventStats) {

                // No foreground event in the window means the app in front has not changed, so the
                // previous result is returned.
                if (appEventStats.size() == 0) {
                    return lastForegroundPackage;
                }

                // sorted by time
                SortedMap<Long, UsageEvents.Event> sortedMap = new TreeMap<Long, UsageEvents.Event>();
                for (UsageEvents.Event event : appEventStats) {

                    long lastTimeUsed = event.getTimeStamp();
                    // Events stamped after the query's end time are ignored.
                    if (lastTimeUsed > now) {
                        continue;
                    }

                    sortedMap.put(lastTimeUsed, event);
                }

                if (sortedMap != null && !sortedMap.isEmpty()) {
                    long lastKey = sortedMap.lastKey();
                    UsageEvents.Event currApp = sortedMap.get(lastKey);

                    if (null != currApp) {

                        currentApp = currApp.getPackageName();
                    }
                }
            }

            // If every event was skipped, the empty string is returned and stored.
            lastForegroundPackage = currentApp;
            return currentApp;
        } else {
            String currentApp = "";

            try {
                if (null == activityManager) {
                    activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                }

                // getRunningTasks(1) returns only the top task; a SecurityException gives the
                // empty string and leaves lastForegroundPackage unchanged.
                List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
                currentApp = taskInfo.get(0).topActivity.getPackageName();

                lastForegroundPackage = currentApp;
            } catch (SecurityException ex) {

                // not allow to get
                currentApp = "";
            }

            return currentApp;
        }
    }

    /**
     * Opens the system uninstall screen for the package and asks for a result; null or empty names
     * and any failure do nothing.
     */
    public static void uninstallPackage(Context context, String packageName) {
        try {
            if (null == packageName || packageName.equals("")) {

                return;
            }

            Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
            intent.setData(Uri.parse("package:" + packageName));
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ex) {
        }
    }

    /**
     * Opens the system app-details page for the package; a null context, an empty name or any
     * failure does nothing.
     */
    public static void openAppDetailsSettings(Context context, String packageName) {

        try {

            if (null == context) {

                return;
            }

            if (null == packageName || packageName.equals("")) {

                return;
            }

            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + packageName));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

        } catch (Exception ex) {

        }
    }

    // open store page
    public static void openStorePage(Context context, String packageName) {

        if (null == context) {
            return;
        }

        try {
            // With a store app present the market: scheme is tried first and the web store page is
            // the fallback when no activity handles it; without one the web page is opened
            // directly.
            if (PermissionUtils.hasPlayStore(context)) {

                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (ActivityNotFoundException ex) {

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }


            } else {

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception ex) {

        }

    }

    /**
     * Opens the battery usage screen; any failure, such as no matching activity, is ignored.
     */
    public static void openPowerUsageSettings(Context context) {

        if (null == context) {
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
            context.startActivity(intent);

        } catch (Exception ex) {

        }

    }

    /**
     * Opens location settings; any failure is ignored.
     */
    public static void openLocationSettings(Context context) {

        if (null == context) {
            return;
        }

        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);

            context.startActivity(intent);

        } catch (Exception ex) {

        }

    }

    /**
     * Opens the usage-access settings screen by its action string; any failure is ignored.
     */
    public static void openUsageAccessSettings(Context context) {

        if (null == context) {
            return;
        }

        try {
            context.startActivity(new Intent("android.settings.USAGE_ACCESS_SETTINGS"));
        } catch (Exception ex) {

        }

    }

    /**
     * Shared panel state: the WindowManager, the layout params and the FloatingPanel, created by
     * createOverlay and removed by dismissOverlay or removeOverlaySafely.
     */
    private static WindowManager windowManager;
    private static WindowManager.LayoutParams overlayParams;
    private static FloatingPanel overlayView;


    /**
     * Opens the draw-over-apps settings page for the given package; any failure is ignored.
     */
    public static void openOverlaySettings(Context context, String packageName) {

        if (null == context) {

            return;
        }

        try {

            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + packageName));
            context.startActivity(intent);

        } catch (Exception ex) {

        }
    }

    /**
     * Reports whether onCreate has set appContext in this process.
     */
    public static boolean isServiceRunning() {
        return null != BGService.appContext;
    }

    /**
     * Starts this service with an explicit intent through startServiceCompat.
     */
    public static void startMonitorService(Context context) {

        if (null == context) {

            return;
        }

        Intent service = new Intent();
        service.setClass(context, BGService.class);

        startServiceCompat(context, service);
    }

    /**
     * Android 8 and later need startForegroundService for a start from the background, which
     * obliges the service to call startForeground, as handleStartIntent does.
     */
    public static void startServiceCompat(Context context, Intent service) {

        if (null == context) {

            return;
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(service);
        } else {
            context.startService(service);
        }
    }

    /**
     * Polls the overlay grant off the UI thread and, once granted, brings PermissionCheckActivity
     * to the top; on timeout, or on Lollipop where the loop never runs, nothing opens.
     */
    public static void waitForOverlayPermission(final Context context) {
        // wait permission granted

        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && null != context) {

                new AsyncTask<Integer, Integer, Void>() {

                    private boolean canDraw = false;
                    private int attempts = 0;

                    @Override
                    protected Void doInBackground(Integer... ints) {

                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // check can draw

                                boolean loop = true;
                                // Checks every 300 ms until the grant appears or the attempt limit
                                // is reached.
                                while (loop) {
                                    canDraw = PermissionUtils.canDrawOverlays(context);

                                    Log.d("permission", "*** checking..." + canDraw);

                                    if (!canDraw) {

                                        Thread.sleep(300);

                                        attempts++;

                                        // The loop ends after 2001 failed checks, that is 2001 ×
                                        // 300 ms, a little over 600 seconds.
                                        if (attempts > 2000) {
                                            // total 10 minutes
                                            loop = false;
                                        }
                                    } else {
                                        loop = false;
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        return null;
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();

                        // This runs before the background work, so canDraw is always false here.
                        Log.d("permission", "*** startReturnMainActivityLogic_canDrawOverlay..." + canDraw);
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);

                        try {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // The activity is started only when the last check saw the grant.
                                if (canDraw) {

                                    if (null != context) {

                                        // 把PermissionCheckActivity直接移到最頂層
                                        Intent mainIntent = new Intent();
                                        mainIntent.setClass(context, PermissionCheckActivity.class);
                                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        context.startActivity(mainIntent);
                                    }

                                    System.gc();
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();

                            Log.d("permission", "***** Cannot show MainActivity (i)... " + ex.getMessage());
                        }
                    }
                }.execute(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            Log.d("permission", "***** Cannot show MainActivity... " + ex.getMessage());
        }
    }

    /**
     * Polls usage access off the UI thread and, once granted, brings PermissionCheckActivity to
     * the top; on timeout nothing opens.
     */
    public static void waitForUsageAccess(final Context context) {

        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && null != context) {

                new AsyncTask<Integer, Integer, Void>() {

                    private boolean hasUsage = false;
                    private int attempts = 0;

                    @Override
                    protected Void doInBackground(Integer... ints) {

                        try {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // check usage access

                                boolean loop = true;
                                while (loop) {

                                    hasUsage = PermissionUtils.hasUsageStatsPermission(context);

                                    if (!hasUsage) {

                                        Thread.sleep(800);

                                        attempts++;

                                        // The loop ends after 121 failed checks, that is 121 × 800
                                        // ms = 96.8 seconds.
                                        if (attempts > 120) {
                                            // total 96 seconds

                                            loop = false;
                                        }
                                    } else {
                                        loop = false;
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        return null;
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();

                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);

                        try {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                if (hasUsage) {

                                    if (null != context) {

                                        // 把PermissionCheckActivity直接移到最頂層
                                        Intent mainIntent = new Intent();
                                        mainIntent.setClass(context, PermissionCheckActivity.class);
                                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        context.startActivity(mainIntent);
                                    }

                                    System.gc();
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();

                            Log.d("permission", "***** Cannot show MainActivity (i)... " + ex.getMessage());
                        }
                    }
                }.execute(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            Log.d("permission", "***** Cannot show MainActivity... " + ex.getMessage());
        }
    }

    /**
     * Removes the overlay warning with id 12345 and resets the vibration clock, so the next
     * vibrating warning is not held back.
     */
    public static void cancelOverlayWarningNotification(Context context) {

        if (null == notificationManager) {
            notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        }

        notificationManager.cancel(12345);

        // reset last notification time
        resetLastNotifyTime();
    }

    private static void resetLastNotifyTime() {

        // Keeps today's other fields but sets the year far back, so the 30-minute check always
        // sees the last vibration as long past.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, 2000);
        lastNotifyTime = cal.getTime();
    }

    // always set everything in once for safety sake (no other references)
    public static void updateOverlayAppearance(Context context) {

        if (null == context) {
            return;
        }

        if (null == overlayView) {
            return;
        }

        // Makes the panel visible and moves it to the Settings2 position stored for the current
        // orientation.
        overlayView.invalidate();
        overlayView.setVisibility(View.VISIBLE);

        if (PermissionUtils.isPortrait(context)) {
            // move to the configured portrait position
            overlayView.moveTo(Settings2.floatingPortXNum, Settings2.floatingPortYNum);

        } else {
            // move to the configured landscape position
            overlayView.moveTo(Settings2.floatingLandXNum, Settings2.floatingLandYNum);
        }
    }

    /**
     * Hides the panel but leaves it attached to the window, unlike removeOverlaySafely, so it can
     * be shown again without being recreated.
     */
    public static void hideOverlayView(Context context) {

        try {
            if (null == context) {
                return;
            }

            if (null == overlayView) {
                return;
            }

            overlayView.setVisibility(View.GONE);

            overlayView.invalidate();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Stops this service with an explicit intent; failures are printed.
     */
    public static void stopMonitorService(Context context) {

        if (null == context) {

            return;
        }

        try {

            Intent service = new Intent();
            service.setClass(context, BGService.class);
            context.stopService(service);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public static boolean checklistUsageAccessGranted = false;

    /**
     * Set just before a requested interrupt of the monitor thread; only the thread's
     * InterruptedException handler clears it.
     */
    private static boolean threadStopRequested = false;

    /**
     * Opens a share chooser with the app label as subject and the web store page of the package as
     * text.
     */
    public static void shareApp(Context context, String packageName) {

        if (null == context) {
            return;
        }

        String subject = PermissionUtils.getAppLabel(packageName, context);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        String storeLink = "https://play.google.com/store/apps/details?id=" + packageName;

        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, storeLink);

        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
    }

    /**
     * One-shot flag read by the next case-1 Handler message while the indicator is enabled, which
     * then rebuilds the panel.
     */
    private static boolean refreshRequested = false;

    public static void requestRefresh() {

        refreshRequested = true;
    }

    public static void emptyHook() {
    }

    /**
     * Returns true when the package's APK file was last modified more than installTimeInterval
     * days ago; a disabled interval, an empty name, this app itself or any lookup failure return
     * false.
     */
    private static boolean isPackageStale(Context context, String packageName) {

        if (null == context) {
            return false;
        }

        if (Settings2.installTimeInterval == 0) {
            // 0: disabled
            return false;
        }

        if (null == packageName || packageName.equals("")) {

            return false;
        }

        if (packageName.equals(context.getPackageName())) {

            // self-check
            return false;
        }

        try {
            if (null == packageManager) {
                packageManager = context.getPackageManager();
            }

            long installTime = 0;

            // The modified time is read once per package and kept in lastModifiedCache until
            // clearLastModifiedCache runs.
            if (lastModifiedCache.containsKey(packageName)) {

                installTime = lastModifiedCache.get(packageName);
            } else {

                ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
                String appFile = appInfo.sourceDir;

                // The time of the installed APK file at sourceDir stands in for the install time.
                File file = new File(appFile); // url指向的要是.apk文件
                installTime = file.lastModified();

                lastModifiedCache.put(packageName, installTime);
            }

            long currentTime = System.currentTimeMillis();
            // For example an interval of 7 gives 7 × 86,400,000 = 604,800,000 ms, so an APK
            // modified 8 days ago is stale.
            long compareTime = Settings2.installTimeInterval * TimeUnit.DAYS.toMillis(1);

            // The absolute difference also treats a modified time far in the future as stale.
            if (Math.abs(currentTime - installTime) > compareTime) {

                return true;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Package name to APK modified time in milliseconds, filled by isPackageStale.
     */
    private static Hashtable<String, Long> lastModifiedCache = new Hashtable<String, Long>();

    /**
     * Empties the modified-time cache, so each package's APK time is read again on its next check.
     */
    public static void clearLastModifiedCache() {

        try {

            if (null != lastModifiedCache) {

                lastModifiedCache.clear();
            }

        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    /**
     * A package is listed when its whole name, ended by ";", appears in hidelist. For example,
     * "a.b;c.d;" matches "c.d" but not "d". With a null hidelist nothing matches, not even the
     * installer.
     */
    protected static boolean isInstallerOrWhitelisted(String packageName) {

        if (Settings2.hidelist != null) {

            if (packageName != null && packageName.contains(".android.packageinstaller")) {
                return true;
            } else if ((";" + Settings2.hidelist).contains(";" + packageName + ";")) {
                return true;
            }

        }
        return false;
    }

}
