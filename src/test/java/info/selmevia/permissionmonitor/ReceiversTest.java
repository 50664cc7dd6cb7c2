/*
 * Checks the broadcast receivers, the quick settings tile, the restart job and the overlay poll
 * service around BGService. Setup grants all access and installs the camera app with its one
 * permission granted. showPanelFor creates BGService and runs one tick, so a panel exists before
 * any broadcast is sent. Broadcasts go through the application and are followed by a main-looper
 * idle, so the registered receivers run before the asserts. Several tests set or read BGService's
 * static fields directly.
 */
package info.selmevia.permissionmonitor;

import static info.selmevia.permissionmonitor.TestSupport.className;
import static info.selmevia.permissionmonitor.TestSupport.panel;
import static info.selmevia.permissionmonitor.TestSupport.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private static final String CAM = "com.example.cam";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.reset();
        TestSupport.grant(true, true, true);
        TestSupport.definePermission("CAMERA", "CAMERA");
        TestSupport.install(CAM, 30, new String[]{"android.permission.CAMERA"}, new boolean[]{true});
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    private void showPanelFor(String packageName) {
        // The service is created without stopping its thread, so monitoring is running when
        // broadcasts arrive.
        Robolectric.buildService(BGService.class).create();
        TestSupport.bringToFront(packageName);
        tick();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // sendBroadcast only queues delivery; idling the main looper runs the receivers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screenOffPausesAndHidesScreenOnResumes() throws Exception {
        showPanelFor(CAM);
        assertEquals(View.VISIBLE, panel().getVisibility());

        // Screen off stops monitoring, drops the thread and hides the panel. Screen on starts
        // monitoring and the thread again.
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertFalse(BGService.monitoring);
        assertNull(BGService.monitorThread);
        assertEquals(View.GONE, panel().getVisibility());

        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(BGService.monitoring);
        assertNotNull(BGService.monitorThread);
    }

    @Test
    public void packageChangeDropsCachedPermissions() throws Exception {
        showPanelFor(CAM);
        // The thread is stopped here so only the hand ticks below update the panel.
        BGService.setMonitoring(false, null);
        PorterDuffColorFilter granted = new PorterDuffColorFilter(FloatingPanel.accentColor, PorterDuff.Mode.SRC_ATOP);
        assertEquals(granted, panel().cameraIcon.getColorFilter());

        // Clearing flags[0] withdraws the camera grant in the package data. The next tick still
        // shows the granted tint because the permissions were cached.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(CAM).requestedPermissionsFlags[0] = 0;
        tick();
        assertEquals(granted, panel().cameraIcon.getColorFilter()); // cached

        // A package-added broadcast for CAM drops that cache, so the following tick reads the
        // withdrawn grant and uses the plain tint.
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + CAM)));
        tick();
        assertEquals(new PorterDuffColorFilter(FloatingPanel.iconTintColor, PorterDuff.Mode.SRC_ATOP),
                panel().cameraIcon.getColorFilter());
    }

    @Test
    public void homeKeyHidesThePanelOtherReasonsDoNot() throws Exception {
        showPanelFor(CAM);

        // Only the "homekey" reason of a close-system-dialogs broadcast hides the panel;
        // "recentapps" leaves it shown.
        broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        assertEquals(View.VISIBLE, panel().getVisibility());

        broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        assertEquals(View.GONE, panel().getVisibility());
    }

    @Test
    public void overlayWarningTapOpensTheChecklist() {
        // An empty intent is enough for the receiver to open the checklist with NEW_TASK, which
        // Android requires outside an activity.
        new PermissionReceiver().onReceive(app, new Intent());

        Intent checklist = TestSupport.nextActivity();
        assertEquals(PermissionCheckActivity.class.getName(), className(checklist));
        assertTrue((checklist.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void restartJobAndBootStartTheMonitorOnlyWhenDue() {
        Restart4Android8JobService job = Robolectric.buildService(Restart4Android8JobService.class).create().get();
        // The job starts BGService only while BGService.appContext is unset. Setting that field
        // makes the service look running, after which no start is recorded.
        job.onStartJob(null);
        // getNextStartedService removes the intent it returns, so each later check sees only new
        // starts.
        assertEquals(BGService.class.getName(), className(shadowOf(app).getNextStartedService()));

        BGService.appContext = app; // running
        job.onStartJob(null);
        assertNull(shadowOf(app).getNextStartedService());

        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // On boot the receiver starts the service, except when overlay access is missing or auto
        // start has been saved as false.
        new RestartReceiver().onReceive(app, boot);
        assertEquals(BGService.class.getName(), className(shadowOf(app).getNextStartedService()));

        TestSupport.grant(false, true, true);
        new RestartReceiver().onReceive(app, boot);
        assertNull(shadowOf(app).getNextStartedService());

        TestSupport.grant(true, true, true);
        Settings2.saveBoolean(app, Settings2.autoStartKey, false);
        new RestartReceiver().onReceive(app, boot);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void tileShowsAndTogglesTheIndicator() {
        ServiceController<AppTileService4Android7> controller = Robolectric.buildService(AppTileService4Android7.class).create();
        AppTileService4Android7 tile = controller.get();
        // The tile shows active while the indicator is enabled. A click saves the indicator as off
        // and stops monitoring, and the next listening pass shows the tile inactive.
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());

        // Monitoring is set by hand because no BGService runs in this test.
        BGService.monitoring = true;
        tile.onClick();
        assertFalse(Settings2.getPrefs(app).getBoolean(Settings2.indicatorKey, true));
        assertFalse(BGService.monitoring);
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    }

    @Test
    public void overlayPollStartsTheMonitorOnceGranted() throws Exception {
        TestSupport.grant(false, true, true);
        PermissionService6 poll = Robolectric.buildService(PermissionService6.class).create().get();
        // Creating the poll service registers it in App.service. With overlay access still denied,
        // idling starts nothing.
        assertEquals(poll, App.service);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        TestSupport.grant(true, true, true);
        Intent started = null;
        // Polls for up to 50 rounds of 100 ms, about five seconds, until the service stops itself.
        // The first started service is kept because each read removes it.
        for (int i = 0; i < 50 && !shadowOf(poll).isStoppedBySelf(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            if (started == null) started = shadowOf(app).getNextStartedService();
        }
        assertEquals(BGService.class.getName(), className(started));
        assertTrue(shadowOf(poll).isStoppedBySelf());
    }

    @Test
    public void openAppInfoReceiverOpensTheDetailsScreen() {
        // The package travels in the "packageName" extra and becomes the package: URI of the
        // details screen.
        new OpenAppInfoReceiver().onReceive(app, new Intent().putExtra("packageName", CAM));

        Intent details = TestSupport.nextActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        assertEquals("package:" + CAM, details.getDataString());
    }
}
