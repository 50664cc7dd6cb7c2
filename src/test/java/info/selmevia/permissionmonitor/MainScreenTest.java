/*
 * Drives MainActivity, the settings screen, under Robolectric and checks that its switches and
 * spinners mirror what Settings2 has stored and write user changes back. Each test starts from
 * TestSupport.reset() with all three accesses granted, builds the activity through open(), and
 * drains the main looper before asserting, because listener callbacks, service restarts and
 * snackbars arrive as posted work. Views are found by id. Transient text is found by walking the
 * window's view tree with shows(). The last test waits on TestSupport's polling helpers to see the
 * main screen relaunched once notification access returns.
 */
package info.selmevia.permissionmonitor;

import static info.selmevia.permissionmonitor.TestSupport.className;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MainScreenTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // The three grant flags, in the order these tests rely on, are overlay, usage access and
        // notification access.
        app = TestSupport.reset();
        TestSupport.grant(true, true, true);
    }

    private MainActivity open() {
        // setup() takes the activity through create, start, resume and visible. Idling the main
        // looper afterwards runs anything the activity posted while starting.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static boolean shows(View view, String text) {
        // contentEquals compares the text as a CharSequence, so styled or spannable text matches
        // on its characters alone.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        // Depth-first search: each child is searched in turn and the first match anywhere returns
        // true. A view that is neither a matching TextView nor a group yields false.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void controlsShowTheStoredSettingsAndSaveChanges() {
        // The values are stored before open() so the activity reads them while building its
        // controls.
        Settings2.getInstance(app).setHideSystemApps(true);
        Settings2.getInstance(app).setCountdownInterval(10);
        Settings2.getInstance(app).setInstallTimeInterval(7);
        MainActivity activity = open();

        assertEquals("Settings", activity.getTitle().toString());
        assertTrue(((SwitchCompat) activity.findViewById(R.id.systemAppSwitch)).isChecked());
        // Launcher hiding was not set by this test, so its checked state comes from the stored
        // default.
        assertTrue(((SwitchCompat) activity.findViewById(R.id.launcherAppSwitch)).isChecked());
        Spinner countdown = activity.findViewById(R.id.countdownIntervalSpinner);
        Spinner installTime = activity.findViewById(R.id.hideInstallTimeIntervalSpinner);
        // The countdown spinner is checked through the value array: the entry at its selected
        // position must be the stored 10. Install time is checked by position only, so position 3
        // is where a stored value of 7 must land.
        assertEquals("10", app.getResources().getStringArray(R.array.countdownIntervalValueArray)[countdown.getSelectedItemPosition()]);
        assertEquals(3, installTime.getSelectedItemPosition());

        ((SwitchCompat) activity.findViewById(R.id.launcherAppSwitch)).setChecked(false);
        ((SwitchCompat) activity.findViewById(R.id.moveSwitch)).setChecked(false);
        // Position 0 of each spinner is expected to save 2 for the countdown and 0 for install
        // time, as asserted below.
        countdown.setSelection(0);
        installTime.setSelection(0);
        // Idling lets the spinners' selection callbacks run; before that, nothing has been saved
        // yet.
        shadowOf(Looper.getMainLooper()).idle();

        // Reloading pulls the saved values into Settings2's static fields, which are what the
        // asserts read.
        Settings2.getInstance(app).loadSettings();
        assertFalse(Settings2.hideLauncherApps);
        assertFalse(Settings2.movable);
        assertEquals(2, Settings2.countdownInterval);
        assertEquals(0, Settings2.installTimeInterval);
    }

    @Test
    public void indicatorSwitchSavesAndStopsOrRestartsMonitoring() {
        // A created BGService gives the indicator switch a running monitor to stop and restart.
        Robolectric.buildService(BGService.class).create();
        MainActivity activity = open();
        SwitchCompat indicator = activity.findViewById(R.id.enableSwitch);
        assertTrue(indicator.isChecked());

        // Turning the indicator off saves false, stops the monitor thread and disables the
        // dependent system-app switch.
        indicator.setChecked(false);
        assertFalse(Settings2.getPrefs(app).getBoolean(Settings2.indicatorKey, true));
        assertFalse(BGService.monitoring);
        assertNull(BGService.monitorThread);
        assertFalse(activity.findViewById(R.id.systemAppSwitch).isEnabled());

        indicator.setChecked(true);
        // The monitor restart is checked only after idling, once the switch's posted work has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Settings2.indicatorEnabled);
        assertTrue(BGService.monitoring);
        assertNotNull(BGService.monitorThread);
        // Set by code, not a touch: no snackbar.
        assertFalse(shows(activity.getWindow().getDecorView(), "Permission indicator enabled"));

        // onUserInteraction marks the next switch changes as the user's, which is what lets the
        // snackbar appear. The off-then-on pair ends in the enabled state.
        activity.onUserInteraction();
        indicator.setChecked(false);
        indicator.setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(activity.getWindow().getDecorView(), "Permission indicator enabled"));
    }

    @Test
    public void exclusionRowOpensThePicker() {
        open().findViewById(R.id.exclusionLayout).performClick();

        assertEquals(SelectAppActivity.class.getName(), className(TestSupport.nextActivity()));
    }

    @Test
    public void warningRowsOpenTheirDialogs() throws Exception {
        MainActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.extraWarningLayout).getVisibility());
        // With every access granted, the extra warning row is visible and opens a dialog about
        // running in the background.
        activity.findViewById(R.id.extraWarningLayout).performClick();
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Running in the background"));
        ShadowDialog.getLatestDialog().dismiss();

        // Notification access is turned off before tapping the Android 8 row; the dialog it opens
        // leads to that access's settings.
        TestSupport.grant(true, true, false);
        activity.findViewById(R.id.android8WarningLayout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", TestSupport.nextActivity().getAction());

        // Once access is granted, the poll brings the main screen back.
        TestSupport.grant(true, true, true);
        // awaitActivity waits for the poll to start MainActivity again after grant turns
        // notification access back on.
        assertEquals(MainActivity.class.getName(), className(TestSupport.awaitActivity()));
    }
}
