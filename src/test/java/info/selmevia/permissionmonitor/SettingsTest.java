/*
 * Tests Settings2's persistence and start-up logic. Setters update both the static fields and
 * SharedPreferences. TestSupport.reset() puts the statics back but leaves the prefs alone, so a
 * later loadSettings call shows what was really stored. The tests cover three things: values read
 * back after a restart, the floating panel being placed below the action bar once on first launch,
 * and the language flags set by detectLocale.
 */
package info.selmevia.permissionmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.reset();
    }

    @Test
    public void valuesSurviveARestart() throws Exception {
        Settings2.getInstance(app).setCountdownInterval(10);
        Settings2.getInstance(app).setHidelist("com.example.cam;");
        Settings2.getInstance(app).setIndicatorEnabled(false);

        TestSupport.reset(); // a new process: statics back at their defaults
        // The default proves reset cleared the static, so the 10 read below can only come from the
        // stored prefs.
        assertEquals(5, Settings2.countdownInterval);
        Settings2.getInstance(app).loadSettings();

        assertEquals(10, Settings2.countdownInterval);
        assertEquals("com.example.cam;", Settings2.hidelist);
        assertFalse(Settings2.indicatorEnabled);
    }

    @Test
    public void firstLaunchPlacesThePanelBelowTheActionBarOnce() throws Exception {
        Settings2.getInstance(app).loadSettings();

        // Expected Y is the action bar height times 1.2, cut to an int by the cast.
        int belowBar = (int) (PermissionUtils.getActionBarHeight(app) * 1.2f);
        assertTrue(belowBar > 0);
        assertEquals(belowBar, Settings2.floatingPortYNum);
        // The -1 default makes this fail if the landscape key was never written. It gets the same
        // below-bar value as portrait.
        assertEquals(belowBar, Settings2.getPrefs(app).getInt(Settings2.floatingLandYKey, -1));
        // The default of true makes this fail unless first launch was recorded as done.
        assertFalse(Settings2.getPrefs(app).getBoolean(Settings2.firstLaunchKey, true));

        Settings2.getInstance(app).setFloatingPortY(33);
        TestSupport.reset();
        Settings2.getInstance(app).loadSettings();
        // Because the first-launch flag is now false, this load keeps the user's 33 instead of
        // placing the panel again.
        assertEquals(33, Settings2.floatingPortYNum);
    }

    @Test
    public void localeFlagsFollowTheLanguage() {
        RuntimeEnvironment.setQualifiers("zh-rTW");
        Settings2.detectLocale(app);
        // A Chinese locale (zh-rTW here) sets isChinese and clears isEnglish.
        assertTrue(Settings2.isChinese && !Settings2.isEnglish);

        RuntimeEnvironment.setQualifiers("ru");
        Settings2.detectLocale(app);
        assertTrue(Settings2.isRussian && !Settings2.isChinese);

        RuntimeEnvironment.setQualifiers("fr");
        Settings2.detectLocale(app);
        // French has no flag of its own, so detectLocale falls back to English.
        assertTrue(Settings2.isEnglish && !Settings2.isRussian && !Settings2.isJapanese);
    }
}
