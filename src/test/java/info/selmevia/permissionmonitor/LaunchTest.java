/*
 * Checks how StartActivity routes on launch. Without the three accesses it opens
 * PermissionCheckActivity and starts no service. With them it clears the exit flag and starts
 * BGService with startbyuser set, and that service's start command opens MainActivity.
 */
package info.selmevia.permissionmonitor;

import static info.selmevia.permissionmonitor.TestSupport.className;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.reset();
    }

    @Test
    public void newPhoneOpensChecklist() {
        Robolectric.buildActivity(StartActivity.class).setup();

        assertEquals(PermissionCheckActivity.class.getName(), className(TestSupport.nextActivity()));
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void grantedStartsMonitorWhichOpensMainScreen() {
        TestSupport.grant(true, true, true);
        // exitKey is set to true first so the test can show StartActivity resets it to false.
        Settings2.saveBoolean(app, Settings2.exitKey, true);

        Robolectric.buildActivity(StartActivity.class).setup();

        assertFalse(Settings2.getPrefs(app).getBoolean(Settings2.exitKey, true));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(BGService.class.getName(), className(service));
        assertTrue(service.getBooleanExtra("startbyuser", false));

        // The service is run by hand with the exact intent StartActivity queued, so the
        // startbyuser extra reaches onStartCommand.
        Robolectric.buildService(BGService.class, service).create().startCommand(0, 1);
        assertEquals(MainActivity.class.getName(), className(TestSupport.nextActivity()));
    }

    @Test
    public void eachMissingAccessBlocksTheStart() {
        // Each of the first three calls withholds one of the three accesses in turn, and any one
        // missing fails the check.
        TestSupport.grant(false, true, true);
        assertFalse(StartActivity.hasRequiredPermissions(app));
        TestSupport.grant(true, false, true);
        assertFalse(StartActivity.hasRequiredPermissions(app));
        TestSupport.grant(true, true, false);
        assertFalse(StartActivity.hasRequiredPermissions(app));
        TestSupport.grant(true, true, true);
        assertTrue(StartActivity.hasRequiredPermissions(app));
    }
}
