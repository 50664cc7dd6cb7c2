/*
 * Drives PermissionCheckActivity, the checklist of overlay, usage access and notification access.
 * Each test sets grants through TestSupport, builds the activity and reads its ListView rows,
 * whose texts follow the grants as of the last resume. Next stays hidden while overlay access is
 * missing, and shows once overlay and usage access are granted even without notification access.
 * Tapping a row opens that access's system settings, and a poll brings the checklist back once the
 * access turns on. With everything granted, the checklist skips itself.
 */
package info.selmevia.permissionmonitor;

import static info.selmevia.permissionmonitor.TestSupport.className;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PermissionCheckTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.reset();
        Settings2.buyRemoveAd = true; // no consent prompt over the list
    }

    private static String rowText(ListView list, int row, int id) {
        // getChildAt counts header views, so the row index is shifted past them. Only rows
        // currently laid out as children can be read.
        View view = list.getChildAt(list.getHeaderViewsCount() + row);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowLiveGrantsAndNextFollowsRequiredOnes() {
        TestSupport.grant(false, true, false);
        ActivityController<PermissionCheckActivity> controller = Robolectric.buildActivity(PermissionCheckActivity.class).setup();
        PermissionCheckActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.lvPermission);
        shadowOf(Looper.getMainLooper()).idle();

        // The adapter count includes header and footer views; subtracting them leaves the three
        // access rows.
        assertEquals(3, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        assertEquals("Draw over other apps", rowText(list, 0, R.id.tvTitle));
        assertEquals("Required", rowText(list, 0, R.id.tvDescription2));
        assertEquals("Granted", rowText(list, 1, R.id.tvDescription));
        assertEquals("Optional (recommended)", rowText(list, 2, R.id.tvDescription2));
        assertEquals(View.GONE, activity.findViewById(R.id.fabNext).getVisibility());

        // Granted in Settings, then back: notification access is optional for Next.
        TestSupport.grant(true, true, false);
        // Pausing and resuming mimics coming back from Settings, which refreshes the rows and the
        // Next button from the new grants.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Granted", rowText(list, 0, R.id.tvDescription));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fabNext).getVisibility());

        // Next starts BGService, then MainActivity, and finishes the checklist.
        activity.findViewById(R.id.fabNext).performClick();
        assertEquals(BGService.class.getName(), className(shadowOf(app).getNextStartedService()));
        assertEquals(MainActivity.class.getName(), className(TestSupport.nextActivity()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappingRowsOpensSettingsAndThePollReturnsOnceGranted() throws Exception {
        PermissionCheckActivity activity = Robolectric.buildActivity(PermissionCheckActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lvPermission);
        int header = list.getHeaderViewsCount();

        // performItemClick takes a list position that includes the header offset, with the row
        // index as the id.
        list.performItemClick(null, header, 0);
        Intent overlay = TestSupport.nextActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // The overlay request names this app's own package.
        assertEquals("package:" + app.getPackageName(), overlay.getDataString());

        TestSupport.grant(true, false, false);
        // Once overlay access is granted, the poll relaunches the checklist with CLEAR_TOP, which
        // clears whatever was opened above an existing checklist.
        Intent back = TestSupport.awaitActivity();
        assertEquals(PermissionCheckActivity.class.getName(), className(back));
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // The usage access and notification access rows follow the same pattern: open settings,
        // then the poll returns once each is granted in turn.
        list.performItemClick(null, header + 1, 1);
        assertEquals("android.settings.USAGE_ACCESS_SETTINGS", TestSupport.nextActivity().getAction());
        TestSupport.grant(true, true, false);
        assertEquals(PermissionCheckActivity.class.getName(), className(TestSupport.awaitActivity()));

        list.performItemClick(null, header + 2, 2);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", TestSupport.nextActivity().getAction());
        TestSupport.grant(true, true, true);
        assertEquals(PermissionCheckActivity.class.getName(), className(TestSupport.awaitActivity()));
    }

    @Test
    public void allGrantedSkipsTheChecklist() {
        TestSupport.grant(true, true, true);
        // With everything granted, creation alone starts the service and the main screen and
        // finishes the checklist.
        PermissionCheckActivity activity = Robolectric.buildActivity(PermissionCheckActivity.class).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals(BGService.class.getName(), className(shadowOf(app).getNextStartedService()));
        assertEquals(MainActivity.class.getName(), className(TestSupport.nextActivity()));
    }

    @Test
    public void privacyPolicyLinkOpensThePage() {
        PermissionCheckActivity activity = Robolectric.buildActivity(PermissionCheckActivity.class).setup().get();
        activity.findViewById(R.id.tvPrivacyPolicy).performClick();

        Intent page = TestSupport.nextActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The privacy link opens this fixed page as a view intent.
        assertEquals("https://policy.example/privacy", page.getDataString());
    }
}
