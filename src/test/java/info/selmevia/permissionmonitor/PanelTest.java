/*
 * Covers FloatingPanel's touch handling and menu, and the MoreDialogActivity the menu opens. setUp
 * creates BGService, stops its thread and takes the panel from TestSupport, so tests can dispatch
 * synthetic touches and tick the monitor by hand. Drags store the panel's position per orientation
 * in Settings2. The menu opens the dialog only for another app while the panel is movable. Each
 * dialog button starts an intent and finishes the dialog.
 */
package info.selmevia.permissionmonitor;

import static info.selmevia.permissionmonitor.TestSupport.className;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PanelTest {

    private static final String CAM = "com.example.cam";
    private Application app;
    /**
     * The panel set up by BGService, which the tests drive directly.
     */
    private FloatingPanel panel;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.reset();
        TestSupport.grant(true, true, true);
        Robolectric.buildService(BGService.class).create();
        BGService.setMonitoring(false, null);
        panel = TestSupport.panel();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /** A touch at rawX, rawY that lands 20, 10 inside the panel. */
    private void touch(int action, float rawX, float rawY) {
        // The event starts with local and raw coordinates both at rawX, rawY. offsetLocation then
        // moves only the local ones to 20, 10, so the panel sees the grab point while the raw
        // values carry the screen position.
        MotionEvent event = MotionEvent.obtain(0, 0, action, rawX, rawY, 0);
        event.offsetLocation(20 - rawX, 10 - rawY);
        panel.dispatchTouchEvent(event);
    }

    private void drag(float toX, float toY) {
        // Every drag starts from the same press at 100, 200 and ends with an up at the target.
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        touch(MotionEvent.ACTION_MOVE, toX, toY);
        touch(MotionEvent.ACTION_UP, toX, toY);
    }

    @Test
    public void dragStoresThePlaceForEachOrientation() {
        drag(300, 500);
        // The stored position is the raw position minus the grab offset: 300 − 20 = 280 and 500 −
        // 10 = 490.
        assertEquals(280, Settings2.getPrefs(app).getInt(Settings2.floatingPortXKey, -1));
        assertEquals(490, Settings2.getPrefs(app).getInt(Settings2.floatingPortYKey, -1));

        // In landscape the same rule gives 600 − 20 = 580 and 150 − 10 = 140 under the landscape
        // keys, while portrait X stays 280.
        RuntimeEnvironment.setQualifiers("+land");
        drag(600, 150);
        assertEquals(580, Settings2.getPrefs(app).getInt(Settings2.floatingLandXKey, -1));
        assertEquals(140, Settings2.getPrefs(app).getInt(Settings2.floatingLandYKey, -1));
        assertEquals(280, Settings2.floatingPortXNum);

        Settings2.getInstance(app).setMovable(false);
        // With the panel not movable the drag is ignored, so landscape X keeps 580.
        drag(50, 60);
        assertEquals(580, Settings2.floatingLandXNum);
    }

    @Test
    public void menuShowsForAnotherAppOnAMovablePanelAndOpensTheMoreDialog() {
        panel.menuButton.performClick();
        assertEquals(null, TestSupport.nextActivity()); // no app yet

        TestSupport.install(CAM, 30, new String[0], new boolean[0]);
        TestSupport.bringToFront(CAM);
        TestSupport.tick();
        assertEquals(View.VISIBLE, panel.menuButton.getVisibility());

        panel.menuButton.performClick();
        Intent more = TestSupport.nextActivity();
        assertEquals(MoreDialogActivity.class.getName(), className(more));
        // The dialog receives the package under "pk" and carries NEW_TASK, which Android requires
        // when an activity is started from outside an activity.
        assertEquals(CAM, more.getStringExtra("pk"));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, more.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        Settings2.getInstance(app).setMovable(false);
        // With movable off, the menu is hidden at the next tick.
        TestSupport.tick();
        assertEquals(View.GONE, panel.menuButton.getVisibility());

        Settings2.getInstance(app).setMovable(true);
        // With this app itself in front, the panel still shows but without a menu.
        TestSupport.bringToFront(app.getPackageName());
        TestSupport.tick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, panel.menuButton.getVisibility());
    }

    @Test
    public void moreDialogActionsReachTheirIntents() {
        TestSupport.install(CAM, 30, new String[0], new boolean[0]);
        // This label is what the dialog shows in its label text.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(CAM).applicationInfo.nonLocalizedLabel = "Cam";
        Intent open = new Intent(app, MoreDialogActivity.class).putExtra("pk", CAM);
        // The three arrays are parallel: each button index has its expected action and data, and
        // the share chooser carries no data.
        int[] buttons = {R.id.btnAppInfo, R.id.btnUninstall, R.id.btnStorePage, R.id.btnShare};
        String[] actions = {"android.settings.APPLICATION_DETAILS_SETTINGS", Intent.ACTION_UNINSTALL_PACKAGE,
                Intent.ACTION_VIEW, Intent.ACTION_CHOOSER};
        String[] data = {"package:" + CAM, "package:" + CAM, "https://play.google.com/store/apps/details?id=" + CAM, null};

        for (int i = 0; i < buttons.length; i++) {
            // A fresh dialog is built for each button, because each click finishes the dialog it
            // was made on.
            MoreDialogActivity dialog = Robolectric.buildActivity(MoreDialogActivity.class, open).setup().get();
            assertEquals("Cam", ((TextView) dialog.findViewById(R.id.tvLabel)).getText().toString());

            ((Button) dialog.findViewById(buttons[i])).performClick();
            Intent started = TestSupport.nextActivity();
            assertEquals(actions[i], started.getAction());
            assertEquals(data[i], started.getDataString());
            assertEquals(true, dialog.isFinishing());
        }
    }

    @Test
    public void moreDialogWithoutPackageCloses() {
        // Without a "pk" extra the dialog finishes at once and never inflates its buttons.
        MoreDialogActivity dialog = Robolectric.buildActivity(MoreDialogActivity.class).setup().get();

        assertEquals(true, dialog.isFinishing());
        assertEquals(null, dialog.findViewById(R.id.btnShare));
    }
}
