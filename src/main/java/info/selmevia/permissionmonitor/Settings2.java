/*
 * Keeps app preferences twice: in the default SharedPreferences under the sp_ keys, and in public
 * static fields the rest of the app reads directly. loadSettings copies the stored values into
 * those fields. Each getter falls back to the field's current value when its key is absent, so the
 * field initializers act as defaults on a fresh install. Each setter commits the value
 * synchronously and then updates the field, keeping both in step. getInstance must be called
 * first, because it creates the single instance and sets the application context the setters write
 * through.
 */
package info.selmevia.permissionmonitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Locale;

public class Settings2 {

    /**
     * An application context rather than an activity, set by the constructor. The setters and
     * loadSettings go through it, so getInstance must run before any of them.
     */
    private static Context appContext;
    public static int alphaMin = 1;
    public static int alphaMax = 1;
    public static boolean buyRemoveAd = false;
    // Locale
    public static boolean isEnglish = true;
    /**
     * After detectLocale exactly one of the four language flags is true; before it runs, only
     * isEnglish is.
     */
    public static boolean isChinese;
    public static boolean isJapanese;
    public static boolean isRussian;
    public static boolean askRate = true;
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static Settings2 instance;
    /**
     * Default SharedPreferences, read by every instance getter.
     */
    private SharedPreferences prefs;
    // preference keys
    public static String buyRemoveAdKey = "sp_buy_remove_ad";
    public static String askRateKey = "sp_ask_rate";
    public static String exitKey = "sp_exit";
    public static String indicatorKey = "sp_indicator";
    public static String autoStartKey = "sp_auto_start";
    public static String useStatusBarKey = "sp_use_status_bar";
    public static String currentAlphaIndexKey = "sp_current_alpha_index";
    public static String floatingPortXKey = "sp_last_saved_floating_panel_port_x_num";
    public static String floatingPortYKey = "sp_last_saved_floating_panel_port_y_num";
    public static String floatingLandXKey = "sp_last_saved_floating_panel_land_x_num";
    public static String floatingLandYKey = "sp_last_saved_floating_panel_land_y_num";
    public static String hideSystemAppsKey = "sp_hide_system_apps";
    public static String moduleConfigKey = "sp_module_config";
    public static String lastViewPageKey = "sp_last_view_page_num";
    public static String countdownIntervalKey = "sp_countdown_interval_num";
    public static String hideLauncherAppsKey = "sp_hide_launcher_apps";
    public static String movableKey = "sp_movable";
    public static String hidelistKey = "sp_hidelist";
    public static String installTimeIntervalKey = "sp_install_time_interval_num";
    public static String firstLaunchKey = "sp_first_launch";
    public static String defaultText = "";
    /**
     * These initializers are the defaults: each getter passes the field's current value as its
     * fallback, so a key never written yields these values.
     */
    public static boolean exitEnabled = false;
    public static boolean indicatorEnabled = true;
    public static boolean autoStart = true;
    public static boolean useStatusBar = false;
    public static int currentAlphaIndex = 0;

    public static int floatingPortXNum = 99999;
    public static int floatingPortYNum = 0;
    public static int floatingLandXNum = 99999;
    public static int floatingLandYNum = 0;

    public static boolean movable = true;
    public static boolean hideLauncherApps = true;
    public static boolean hideSystemApps = false;
    public static boolean moduleConfig = true;
    public static int lastViewPage = 0;
    /**
     * MainFragment compares this with the integer entries of countdownIntervalValueArray to pick a
     * spinner position; installTimeInterval is used the same way with its own array.
     */
    public static int countdownInterval = 5;
    public static String hidelist = "";
    public static int installTimeInterval = 0;
    public static boolean firstLaunch = true;

    /**
     * Private, so getInstance is the only way to create the instance.
     */
    private Settings2(Context context) {
        appContext = context.getApplicationContext();
        prefs = getPrefs(context);
    }

    /**
     * Copies every stored value into its static field, then sets the language flags and, on first
     * launch only, both saved Y positions. Because each getter falls back to the field's current
     * value, calling this twice with no writes in between changes nothing.
     */
    public void loadSettings() {

        firstLaunch = getFirstLaunch();
        askRate = getAskRate();
        exitEnabled = getExitEnabled();
        indicatorEnabled = getIndicatorEnabled();
        autoStart = getAutoStart();
        useStatusBar = getUseStatusBar();
        currentAlphaIndex = getCurrentAlphaIndex();
        floatingPortXNum = getFloatingPortX();
        floatingPortYNum = getFloatingPortY();
        floatingLandXNum = getFloatingLandX();
        floatingLandYNum = getFloatingLandY();
        hideSystemApps = getHideSystemApps();
        hideLauncherApps = getHideLauncherApps();
        moduleConfig = getModuleConfig();
        lastViewPage = getLastViewPage();
        countdownInterval = getCountdownInterval();
        movable = getMovable();
        hidelist = getHidelist();
        installTimeInterval =getInstallTimeInterval();
        buyRemoveAd = getBuyRemoveAd();

        detectLocale(appContext);
        // On first launch, both Y positions become 1.2 times the action bar height, truncated by
        // the int cast: a height of 56 gives 67. Clearing firstLaunch then persists false, so
        // later loads keep any positions saved since. getInstance returns this same object here.
        if(firstLaunch){
            Settings2.getInstance(appContext).setFloatingPortY((int)(PermissionUtils.getActionBarHeight(appContext)*1.2f));
            Settings2.getInstance(appContext).setFloatingLandY((int)(PermissionUtils.getActionBarHeight(appContext)*1.2f));
            Settings2.getInstance(appContext).setFirstLaunch(false);
        }
    }

    /**
     * Sets exactly one language flag from the locale's language code: zh, ja and ru select their
     * own flags, and any other code or a thrown exception selects English.
     */
    public static void detectLocale(Context context){
        try {
            Locale locale = context.getResources().getConfiguration().locale;
            if (locale.getLanguage().equals("zh")) {
                // chinese
                isChinese = true;
                isJapanese = false;
                isRussian = false;
                isEnglish = false;
            } else if (locale.getLanguage().equals("ja")) {
                // japanese
                isChinese = false;
                isJapanese = true;
                isRussian = false;
                isEnglish = false;
            }
            else if (locale.getLanguage().equals("ru")) {
                // russian
                isChinese = false;
                isJapanese = false;
                isRussian = true;
                isEnglish = false;
            }else {
                // other: english
                isChinese = false;
                isJapanese = false;
                isRussian = false;
                isEnglish = true;
            }
        }catch(Exception ex){
            ex.printStackTrace();

            isEnglish = true;
            isChinese = false;
            isJapanese = false;
            isRussian = false;
        }
    }

    // SharedPreference method
    public static Settings2 getInstance(Context context) {
        // Lazy singleton: only the first context matters, because later calls return the existing
        // instance unchanged.
        if (instance == null) {
            instance = new Settings2(context);
        }
        return instance;
    }

    public static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * commit writes synchronously and blocks the caller until the disk write ends; its success
     * result is ignored. These static helpers need no instance, but the setters below pass
     * appContext to them.
     */
    public static void saveBoolean(Context context, String keyStr, boolean value) {
        getPrefs(context).edit().putBoolean(keyStr, value).commit();
    }

    public static void saveInt(Context context, String keyStr, int value) {
        getPrefs(context).edit().putInt(keyStr, value).commit();
    }

    public static void saveString(Context context, String keyStr, String value) {
        getPrefs(context).edit().putString(keyStr, value).commit();
    }

    /**
     * Every getter follows this pattern: the stored value if the key exists, otherwise the static
     * field's current value, for example true for firstLaunch on a fresh install.
     */
    public boolean getFirstLaunch() {
        return this.prefs.getBoolean(firstLaunchKey, firstLaunch);
    }

    /**
     * Every setter persists first and then updates the static field; the field is set whatever
     * commit returns.
     */
    public void setFirstLaunch(boolean value) {
        Settings2.saveBoolean(appContext, firstLaunchKey, value);
        firstLaunch = value;
    }

    public boolean getBuyRemoveAd() {
        return this.prefs.getBoolean(buyRemoveAdKey, buyRemoveAd);
    }

    public void setBuyRemoveAd(boolean value) {
        Settings2.saveBoolean(appContext, buyRemoveAdKey, value);
        buyRemoveAd = value;
    }

    public boolean getAskRate() {
        return this.prefs.getBoolean(askRateKey, askRate);
    }

    public void setAskRate(boolean value) {
        Settings2.saveBoolean(appContext, askRateKey, value);
        askRate = value;
    }

    public boolean getExitEnabled() {
        return this.prefs.getBoolean(exitKey, exitEnabled);
    }

    public void setExitEnabled(boolean value) {
        Settings2.saveBoolean(appContext, exitKey, value);
        exitEnabled = value;
    }

    public boolean getIndicatorEnabled() {
        return this.prefs.getBoolean(indicatorKey, indicatorEnabled);
    }

    public void setIndicatorEnabled(boolean value) {
        Settings2.saveBoolean(appContext, indicatorKey, value);
        indicatorEnabled = value;
    }

    public boolean getAutoStart() {
        return this.prefs.getBoolean(autoStartKey, autoStart);
    }

    public boolean getUseStatusBar() {
        return this.prefs.getBoolean(useStatusBarKey, useStatusBar);
    }

    public int getCurrentAlphaIndex() {
        return this.prefs.getInt(currentAlphaIndexKey, currentAlphaIndex);
    }

    public int getFloatingPortX() {
        return this.prefs.getInt(floatingPortXKey, floatingPortXNum);
    }

    public void setFloatingPortX(int value) {
        Settings2.saveInt(appContext, floatingPortXKey, value);
        floatingPortXNum = value;
    }

    public int getFloatingPortY() {
        return this.prefs.getInt(floatingPortYKey, floatingPortYNum);
    }

    public void setFloatingPortY(int value) {
        Settings2.saveInt(appContext, floatingPortYKey, value);
        floatingPortYNum = value;
    }

    public int getFloatingLandX() {
        return this.prefs.getInt(floatingLandXKey, floatingLandXNum);
    }

    public void setFloatingLandX(int value) {
        Settings2.saveInt(appContext, floatingLandXKey, value);
        floatingLandXNum = value;
    }

    public int getFloatingLandY() {
        return this.prefs.getInt(floatingLandYKey, floatingLandYNum);
    }

    public void setFloatingLandY(int value) {
        Settings2.saveInt(appContext, floatingLandYKey, value);
        floatingLandYNum = value;
    }

    public boolean getHideSystemApps() {
        return this.prefs.getBoolean(hideSystemAppsKey, hideSystemApps);
    }

    public void setHideSystemApps(boolean value) {
        Settings2.saveBoolean(appContext, hideSystemAppsKey, value);
        hideSystemApps = value;
    }

    public boolean getModuleConfig() {
        return this.prefs.getBoolean(moduleConfigKey, moduleConfig);
    }

    public int getLastViewPage() {
        return this.prefs.getInt(lastViewPageKey, lastViewPage);
    }

    public void setLastViewPage(int value) {
        Settings2.saveInt(appContext, lastViewPageKey, value);
        lastViewPage = value;
    }

    public int getCountdownInterval() {
        return this.prefs.getInt(countdownIntervalKey, countdownInterval);
    }

    /**
     * MainFragment calls this only when the selected value differs from the stored one.
     */
    public void setCountdownInterval(int value) {
        Settings2.saveInt(appContext, countdownIntervalKey, value);
        countdownInterval = value;
    }

    public boolean getHideLauncherApps() {
        return this.prefs.getBoolean(hideLauncherAppsKey, hideLauncherApps);
    }

    public void setHideLauncherApps(boolean value) {
        Settings2.saveBoolean(appContext, hideLauncherAppsKey, value);
        hideLauncherApps = value;
    }

    public boolean getMovable() {
        return this.prefs.getBoolean(movableKey, movable);
    }

    public void setMovable(boolean value) {
        Settings2.saveBoolean(appContext, movableKey, value);
        movable = value;
    }

    /**
     * Stored as one string; an unset key yields the empty default.
     */
    public String getHidelist() {
        return this.prefs.getString(hidelistKey, hidelist);
    }

    public void setHidelist(String value) {
        Settings2.saveString(appContext, hidelistKey, value);
        hidelist = value;
    }

    public int getInstallTimeInterval() {
        return this.prefs.getInt(installTimeIntervalKey, installTimeInterval);
    }

    public void setInstallTimeInterval(int value) {
        Settings2.saveInt(appContext, installTimeIntervalKey, value);
        installTimeInterval = value;
    }
}
