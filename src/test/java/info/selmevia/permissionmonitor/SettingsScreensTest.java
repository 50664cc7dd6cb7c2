/*
 * Robolectric tests for two settings screens: the exclusion list in SelectAppActivity and the
 * advanced screen in AdvancedSettingActivity. Each test starts from TestSupport.reset(), which
 * restores the app's statics and returns the Application. addApp then fakes installed apps, so the
 * screen's queries for ACTION_MAIN with HOME or LAUNCHER find them. The first test seeds
 * Settings2's hidelist, ticks boxes, saves, and checks the stored semicolon-joined string and the
 * activity result. The second checks the controls' starting state, checks that changes reach
 * SharedPreferences once the main looper idles, and checks that the exclusion row opens the list
 * screen.
 */
package info.selmevia.permissionmonitor;

import static info.selmevia.permissionmonitor.TestSupport.className;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so no static left by an earlier test in the shared class loader
        // can leak in.
        app = TestSupport.reset();
    }

    /**
     * Fakes one app whose Main activity answers ACTION_MAIN with the given category, for example
     * CATEGORY_HOME for "com.example.home".
     */
    private void addApp(String category, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        // Installing must come first: the next line reads the installed package's info, and for a
        // package that was never installed that lookup has nothing to dereference.
        TestSupport.install(packageName, 30, new String[0], new boolean[0]);
        // Reuses the ApplicationInfo that the package manager holds, so the resolve result and the
        // installed package describe the same app.
        info.activityInfo.applicationInfo = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(packageName).applicationInfo;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(category), info);
    }

    @Test
    public void exclusionListShowsHomeLauncherAndSystemUiAndSavesTheTicked() {
        addApp(Intent.CATEGORY_HOME, "com.example.home");
        addApp(Intent.CATEGORY_LAUNCHER, "com.example.cam");
        // Hidelist entries are package names, each ended by ";", so the home app starts out
        // ticked.
        Settings2.getInstance(app).setHidelist("com.example.home;");

        SelectAppActivity activity = Robolectric.buildActivity(SelectAppActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lvMain);
        // Makes the ListView create its row views without a layout pass, so getChildAt below
        // returns rows.
        shadowOf(list).populateItems();
        // Footer rows are counted by the adapter, so they are subtracted. The three rows are home,
        // cam and com.android.systemui; the last was not added by this test, so the screen lists
        // it by itself.
        assertEquals(3, list.getAdapter().getCount() - list.getFooterViewsCount());
        // Row order is home at 0, then cam at 1, then systemui at 2. The clicks below rely on this
        // order.
        assertEquals("com.example.home", ((TextView) list.getChildAt(0).findViewById(R.id.text)).getText().toString());
        assertEquals("com.android.systemui", ((TextView) list.getChildAt(2).findViewById(R.id.text)).getText().toString());
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.cbHide)).isChecked());

        ((CheckBox) list.getChildAt(1).findViewById(R.id.cbHide)).performClick();
        ((CheckBox) list.getChildAt(2).findViewById(R.id.cbHide)).performClick();
        // Ticking rows 1 and 2 adds cam and systemui to the already ticked home before saving.
        activity.findViewById(R.id.fabSave).performClick();

        // The saved list keeps the earlier entry first and appends the new ones in row order, each
        // still ending in ";".
        assertEquals("com.example.home;com.example.cam;com.android.systemui;",
                Settings2.getPrefs(app).getString(Settings2.hidelistKey, null));
        // Saving both returns RESULT_OK to the caller and closes the screen.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void advancedScreenShowsAndSavesTheSameSettings() {
        Settings2.getInstance(app).setCountdownInterval(99); // not listed: position 3
        AdvancedSettingActivity activity = Robolectric.buildActivity(AdvancedSettingActivity.class).setup().get();
        assertEquals("Advanced", activity.getTitle().toString());
        SwitchCompat system = activity.findViewById(R.id.systemAppSwitch);
        Spinner countdown = activity.findViewById(R.id.countdownIntervalSpinner);
        Spinner installTime = activity.findViewById(R.id.hideInstallTimeIntervalSpinner);
        // These are the defaults after reset(): system apps shown, launcher apps hidden.
        assertFalse(system.isChecked());
        assertTrue(((SwitchCompat) activity.findViewById(R.id.launcherAppSwitch)).isChecked());
        assertEquals(3, countdown.getSelectedItemPosition());

        system.setChecked(true);
        countdown.setSelection(5);
        installTime.setSelection(4);
        // Spinner selection callbacks arrive through the main looper, so it is idled before the
        // prefs are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Settings2.getPrefs(app).getBoolean(Settings2.hideSystemAppsKey, false));
        // Position 5 of the countdown spinner stores 20 and position 4 of the install-time spinner
        // stores 30, so the saved values come from each list, not from the positions.
        assertEquals(20, Settings2.getPrefs(app).getInt(Settings2.countdownIntervalKey, 0));
        assertEquals(30, Settings2.getPrefs(app).getInt(Settings2.installTimeIntervalKey, 0));

        activity.findViewById(R.id.exclusionLayout).performClick();
        // nextActivity idles the looper first, so a start posted by the click is seen.
        assertEquals(SelectAppActivity.class.getName(), className(TestSupport.nextActivity()));
    }
}
