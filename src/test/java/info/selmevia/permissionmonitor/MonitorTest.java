/*
 * Exercises BGService's monitoring pass and the FloatingPanel it drives for whichever app
 * TestSupport puts in front. Setup installs a camera app that requests camera (granted) and
 * contacts (not granted), and maps three permissions to their groups. Most tests stop the
 * service's own thread right after creating it and call tick() by hand, so each pass happens
 * exactly when the test asks. Between ticks they change settings, package data or caches and read
 * the panel's icons, tints, texts and visibility. The rest check the foreground notification, the
 * overlay warning and the restart job.
 */
package info.selmevia.permissionmonitor;

import static info.selmevia.permissionmonitor.TestSupport.className;
import static info.selmevia.permissionmonitor.TestSupport.panel;
import static info.selmevia.permissionmonitor.TestSupport.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MonitorTest {

    /**
     * Package name of the app installed in setUp.
     */
    private static final String CAM = "com.example.cam";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.reset();
        TestSupport.grant(true, true, true);
        // Each call links a permission name to the group whose icon the panel shows for it.
        TestSupport.definePermission("CAMERA", "CAMERA");
        TestSupport.definePermission("READ_CONTACTS", "CONTACTS");
        TestSupport.definePermission("ACCESS_FINE_LOCATION", "LOCATION");
        // The 30 here, against the 22 used later, decides which permission model the panel
        // reports. The flag array marks camera granted and contacts not, matching the two tints
        // asserted below.
        TestSupport.install(CAM, 30, new String[]{"android.permission.CAMERA", "android.permission.READ_CONTACTS"},
                new boolean[]{true, false});
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    private static ServiceController<BGService> startService() {
        ServiceController<BGService> controller = Robolectric.buildService(BGService.class).create();
        BGService.setMonitoring(false, null); // the tests tick by hand
        return controller;
    }

    private static void assertTint(int color, ImageView icon) {
        assertEquals(View.VISIBLE, icon.getVisibility());
        // Tints are compared as filters: PorterDuffColorFilter equality covers both colour and
        // mode, so the same colour applied with another mode still fails.
        assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP), icon.getColorFilter());
    }

    private String notificationTitle(int id) {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        // Returns null when nothing is posted under that id, so an absent notification compares as
        // null rather than throwing.
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void monitorThreadShowsThePanelForTheAppInFront() throws Exception {
        TestSupport.bringToFront(CAM);
        // This test leaves the monitor thread running. The sleep of one and a half seconds gives
        // it time for a pass, and the idle runs the panel updates it posted to the main thread.
        Robolectric.buildService(BGService.class).create();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();

        FloatingPanel panel = panel();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Camera is granted, so it takes the accent tint. Contacts is requested but not granted,
        // so it takes the plain icon tint. Location is never requested, so its icon is gone.
        assertTint(FloatingPanel.accentColor, panel.cameraIcon);
        assertTint(FloatingPanel.iconTintColor, panel.contactIcon);
        assertEquals(View.GONE, panel.locationIcon.getVisibility());
        assertEquals(View.VISIBLE, panel.launcherIcon.getVisibility());
        assertNotNull(panel.launcherIcon.getDrawable());
        // 0:05 is the countdown shown at the default interval, before any tick counts it down.
        assertEquals("0:05", panel.counterText.getText().toString());
        assertEquals("Permission monitor is running", notificationTitle(1234));
    }

    @Test
    public void countdownHidesThePanelAndAChangeOfAppResetsIt() throws Exception {
        // Worked example with an interval of 2: the first tick shows 0:02, the next two count down
        // to 0:00, and the fourth hides the panel.
        Settings2.getInstance(app).setCountdownInterval(2);
        startService();
        TestSupport.bringToFront(CAM);
        tick();
        assertEquals("0:02", panel().counterText.getText().toString());
        tick();
        tick();
        assertEquals("0:00", panel().counterText.getText().toString());
        tick();
        assertEquals(View.GONE, panel().getVisibility());

        // An app with no requested permissions: bringing it to the front resets the countdown to
        // 0:02 and shows the no-permission text instead of icons.
        TestSupport.install("com.example.other", 30, new String[0], new boolean[0]);
        TestSupport.bringToFront("com.example.other");
        tick();
        assertEquals(View.VISIBLE, panel().getVisibility());
        assertEquals("0:02", panel().counterText.getText().toString());
        assertEquals(View.GONE, panel().cameraIcon.getVisibility());
        assertEquals("No dangerous permission", panel().noPermissionText.getText().toString());
        assertEquals(View.VISIBLE, panel().noPermissionText.getVisibility());
    }

    @Test
    public void noPanelForExcludedOrLongInstalledApps() throws Exception {
        startService();
        // The hide list is semicolon separated. Naming CAM in it suppresses the panel entirely, so
        // panel() stays null.
        Settings2.getInstance(app).setHidelist("com.example.a;" + CAM + ";");
        TestSupport.bringToFront(CAM);
        tick();
        assertNull(panel());

        Settings2.getInstance(app).setHidelist("");
        // The APK's modification time, ten days back, is read as the app's install time. With an
        // interval of 7 days the app counts as long installed and gets no panel; with 30 days it
        // shows.
        File apk = File.createTempFile("cam", ".apk");
        apk.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(CAM).applicationInfo.sourceDir = apk.getPath();
        Settings2.getInstance(app).setInstallTimeInterval(7);
        tick();
        assertNull(panel());

        Settings2.getInstance(app).setInstallTimeInterval(30);
        // The cached modification time is cleared before the tick that uses the 30-day interval.
        BGService.clearLastModifiedCache();
        tick();
        assertEquals(View.VISIBLE, panel().getVisibility());
    }

    @Test
    public void panelHiddenForLauncherSettingsAndHiddenSystemApps() throws Exception {
        startService();
        // With the settings app in front, a panel exists but stays hidden.
        TestSupport.bringToFront("com.android.settings");
        tick();
        assertEquals(View.GONE, panel().getVisibility());

        // Target 22 uses the old model: a requested permission counts as granted at install, is
        // tinted black, and a message says so.
        TestSupport.install("com.example.old", 22, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, new boolean[]{true});
        TestSupport.bringToFront("com.example.old");
        tick();
        assertEquals(View.VISIBLE, panel().getVisibility());
        assertTint(FloatingPanel.blackColor, panel().locationIcon);
        assertEquals("Old permission model: granted at install", panel().messageText.getText().toString());
        assertEquals(View.VISIBLE, panel().messageText.getVisibility());

        // The system flag is set and the general cache cleared, and the panel hides once hiding of
        // system apps is switched on.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.example.old").applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        BGService.clearGeneralCache();
        Settings2.getInstance(app).setHideSystemApps(true);
        tick();
        assertEquals(View.GONE, panel().getVisibility());
    }

    @Test
    public void notificationFollowsIndicatorAndUsageAccess() throws Exception {
        ServiceController<BGService> controller = startService();
        assertEquals("Permission monitor is running", notificationTitle(1234));
        // startCommand puts the service in the foreground with the same running notification.
        controller.startCommand(0, 1);
        assertEquals("Permission monitor is running",
                shadowOf(controller.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        // showForegroundNotification rebuilds notification 1234 from the current indicator setting
        // and usage access flag.
        Settings2.getInstance(app).setIndicatorEnabled(false);
        BGService.showForegroundNotification(app);
        assertEquals("Permission indicator is off", notificationTitle(1234));

        Settings2.getInstance(app).setIndicatorEnabled(true);
        TestSupport.grant(true, false, true);
        // The static flag is cleared by hand alongside withdrawing usage access, so the rebuilt
        // notification asks for that access.
        BGService.usageAccessGranted = false;
        BGService.showForegroundNotification(app);
        assertEquals("Permission request", notificationTitle(1234));

        // Creating the service scheduled periodic job 11101, which runs Restart4Android8JobService
        // every 15 minutes.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(11101);
        assertEquals(Restart4Android8JobService.class.getName(), job.getService().getClassName());
        assertEquals(TimeUnit.MINUTES.toMillis(15), job.getIntervalMillis());
        controller.destroy();
    }

    @Test
    public void withoutOverlayTheServiceStopsAndWarns() {
        // Without overlay permission the service stops itself at create, posts warning 12345 whose
        // tap goes to PermissionReceiver, and never starts the monitor thread.
        TestSupport.grant(false, true, true);
        ServiceController<BGService> controller = Robolectric.buildService(BGService.class).create();

        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertEquals("Please allow Permission Monitor to draw over other apps", notificationTitle(12345));
        Notification warning = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(12345);
        assertEquals(PermissionReceiver.class.getName(), className(shadowOf(warning.contentIntent).getSavedIntent()));
        assertNull(BGService.monitorThread);
    }

    @Test
    public void disablingHidesThePanelAndARefreshRebuildsIt() throws Exception {
        startService();
        BGService.setMonitoringEnabled(true, app);
        TestSupport.bringToFront(CAM);
        tick();
        FloatingPanel shown = panel();

        // Disabling hides the panel that is already shown and clears the monitor thread.
        BGService.setMonitoringEnabled(false, app);
        assertEquals(View.GONE, shown.getVisibility());
        assertNull(BGService.monitorThread);

        // After requestRefresh, the next tick builds a new panel instance instead of reusing the
        // hidden one.
        BGService.requestRefresh();
        tick();
        assertNotSame(shown, panel());
        assertEquals(View.VISIBLE, panel().getVisibility());
    }
}
