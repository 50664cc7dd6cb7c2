/*
 * Tests NLService, the notification listener, against hand-built StatusBarNotifications. A custom
 * shadow replaces snoozeNotification with a recorder, so the test can read which notifications
 * were snoozed and for how long. setUp empties that list because it is static and shared across
 * tests. The second test drives the static polling helpers and waits for the activity each one
 * opens once access is granted.
 */
package info.selmevia.permissionmonitor;

import static info.selmevia.permissionmonitor.TestSupport.className;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationListenerService;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NotificationListenerTest.SnoozeRecorder.class)
public class NotificationListenerTest {

    /** The platform's snooze does nothing while unbound; this records the calls instead. */
    @Implements(NotificationListenerService.class)
    public static class SnoozeRecorder extends ShadowNotificationListenerService {
        /**
         * Entries have the form "key duration", so one list checks both what was snoozed and for
         * how long.
         */
        static final List<String> snoozed = new ArrayList<>();

        @Implementation
        protected void snoozeNotification(String key, long durationMs) {
            snoozed.add(key + " " + durationMs);
        }
    }

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.reset();
        SnoozeRecorder.snoozed.clear();
    }

    /**
     * Builds a notification on the given channel and puts any foreground apps in the
     * android.foregroundApps extra. The constructor's fixed uid 1000 and null tag feed into the
     * key that the recorder logs.
     */
    private StatusBarNotification posted(String packageName, int id, String channel, String... foregroundApps) {
        Notification notification = new Notification.Builder(app, channel).build();
        if (foregroundApps.length > 0) notification.extras.putStringArray("android.foregroundApps", foregroundApps);
        return new StatusBarNotification(packageName, packageName, id, null, 1000, 0, notification,
                Process.myUserHandle(), null, 0);
    }

    @Test
    public void snoozesTheSystemsOverlayAndForegroundNoticesOnly() {
        NLService listener = Robolectric.buildService(NLService.class).create().get();

        // A notice posted by an ordinary app, even on the overlay channel, leaves monitoring
        // disabled. The system's foreground-service notice then sets MonitorState.monitorEnabled,
        // and because it names no foreground apps nothing is snoozed.
        listener.onNotificationPosted(posted("com.example.cam", 1, "com.android.server.wm.AlertWindowNotification - x"));
        assertFalse(MonitorState.monitorEnabled);
        listener.onNotificationPosted(posted("android", 2, "FOREGROUND_SERVICE"));
        assertTrue(SnoozeRecorder.snoozed.isEmpty());
        assertTrue(MonitorState.monitorEnabled);

        StatusBarNotification overlay = posted("android", 3, "com.android.server.wm.AlertWindowNotification - com.example.cam");
        // The overlay notice is made active before onListenerConnected. The later foreground
        // notice naming the camera app then yields two snoozes, with the overlay first at 3600000
        // ms, which is one hour.
        shadowOf(listener).addActiveNotification(overlay);
        listener.onListenerConnected();
        listener.onNotificationPosted(posted("android", 4, "FOREGROUND_SERVICE", "com.example.cam"));

        assertEquals(2, SnoozeRecorder.snoozed.size());
        assertEquals(overlay.getKey() + " 3600000", SnoozeRecorder.snoozed.get(0));
    }

    @Test
    public void pollsForAccessThenOpensTheMainScreenOrTheChecklist() throws Exception {
        TestSupport.grant(true, true, true);

        // Both helpers poll for access. With all three already granted, each should start its
        // activity, which awaitActivity waits for.
        NLService.launchMainWhenPermitted(app);
        assertEquals(MainActivity.class.getName(), className(TestSupport.awaitActivity()));

        NLService.launchPermissionCheckWhenPermitted(app);
        assertEquals(PermissionCheckActivity.class.getName(), className(TestSupport.awaitActivity()));
    }
}
