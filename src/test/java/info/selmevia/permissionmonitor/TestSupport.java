/*
 * Test helpers shared by the Robolectric tests. When TestSupport is first used, its static block
 * snapshots every non-final static of the listed classes. reset() writes that snapshot back after
 * stopping the monitor thread, clears caches that the snapshot cannot undo, and withdraws all
 * three permissions. The other helpers fake the device for the app: grant sets overlay,
 * usage-access and notification-listener state; install and definePermission fill the shadow
 * package manager; bringToFront adds a usage event; tick runs one monitor pass on the main looper;
 * nextActivity and awaitActivity read started activities. Tests call reset() first, from setUp.
 */
package info.selmevia.permissionmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric keeps one class loader for all tests, and the app keeps its state in statics: reset()
 * stops the monitor thread and puts every static back to its value at class load.
 */
class TestSupport {

    /**
     * Only these classes are restored. A class given new mutable statics must be added here, or
     * its values carry over between tests.
     */
    private static final Class<?>[] STATEFUL = {Settings2.class, BGService.class, MainActivity.class,
            AdConsentHelper.class, MonitorState.class, NLService.class, PermissionService6.class, App.class};
    private static final Map<Field, Object> initial = new HashMap<>();

    static {
        try {
            for (Class<?> type : STATEFUL) {
                for (Field field : type.getDeclaredFields()) {
                    // Final statics are skipped because reflection cannot assign them.
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                        field.setAccessible(true);
                        // Reading a static field initializes its class, so the stored value is the
                        // one left by that class's own static initializers.
                        initial.put(field, field.get(null));
                    }
                }
            }
        } catch (IllegalAccessException e) {
            // Turns the checked exception into an error, so a failed snapshot stops TestSupport
            // from loading at all.
            throw new AssertionError(e);
        }
    }

    static Application reset() throws Exception {
        // The thread is read before monitoring is turned off, so the join below still has it even
        // if that call changes the field.
        Thread monitor = BGService.monitorThread;
        BGService.setMonitoring(false, null);
        // Waits at most 5 s; if the thread is still running after that, reset goes on anyway.
        if (monitor != null) monitor.join(5000);
        for (Map.Entry<Field, Object> entry : initial.entrySet()) {
            // Only references are restored, not copies, so a collection changed in place would
            // keep its contents. This is why the caches and homeLauncherPackages are emptied
            // separately below.
            entry.getKey().set(null, entry.getValue());
        }
        // With no context set, a tick only makes the handler forget the last package.
        Message.obtain(BGService.uiHandler, 1, new PackageHolder()).sendToTarget();
        // Runs the message now, so the handler's state is cleared before the test starts.
        shadowOf(Looper.getMainLooper()).idle();
        BGService.clearGeneralCache();
        BGService.clearLastModifiedCache();
        PermissionUtils.homeLauncherPackages.clear();

        Application app = RuntimeEnvironment.getApplication();
        // Gives the app's own package a first-install time of now.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis();
        // Every test starts with overlay, usage access and notification access all withdrawn.
        grant(false, false, false);
        return app;
    }

    /** As the user does in Settings. */
    static void grant(boolean overlay, boolean usage, boolean notification) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(overlay);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Usage access is an app op. MODE_DEFAULT stands for not granted, not for a denial.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid,
                app.getPackageName(), usage ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
        // The notification listener counts as enabled when its flattened component name is in this
        // secure setting. An empty string lists none.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                notification ? new ComponentName(app, NLService.class).flattenToString() : "");
    }

    /** Installs a package that requests the given permissions; granted[i] says if the i-th is held. */
    static void install(String packageName, int targetSdk, String[] permissions, boolean[] granted) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.targetSdkVersion = targetSdk;
        info.requestedPermissions = permissions;
        // Flags run parallel to permissions, so granted needs at least as many entries, or the
        // loop throws. For example, {CAMERA} with {true} gives the GRANTED flag for CAMERA.
        info.requestedPermissionsFlags = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            info.requestedPermissionsFlags[i] = granted[i] ? PackageInfo.REQUESTED_PERMISSION_GRANTED : 0;
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Defines a dangerous platform permission in the given group, e.g. CAMERA. */
    static void definePermission(String name, String group) {
        PermissionInfo info = new PermissionInfo();
        // For example, definePermission("CAMERA", "CAMERA") defines android.permission.CAMERA in
        // android.permission-group.CAMERA.
        info.name = "android.permission." + name;
        info.group = "android.permission-group." + group;
        info.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(info);
    }

    static FloatingPanel panel() throws Exception {
        // Reads BGService's private static overlayView. This gives null while no panel exists and
        // throws if the field holds another type.
        Field field = BGService.class.getDeclaredField("overlayView");
        field.setAccessible(true);
        return (FloatingPanel) field.get(null);
    }

    /** Puts packageName in front in the usage events. */
    static void bringToFront(String packageName) {
        Application app = RuntimeEnvironment.getApplication();
        // The ACTIVITY_RESUMED event is stamped one second ago, so it lies before any query window
        // that ends now.
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addEvent(
                ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(packageName)
                        .setClass(packageName + ".Main").setEventType(UsageEvents.Event.ACTIVITY_RESUMED)
                        .setTimeStamp(System.currentTimeMillis() - 1000).build());
    }

    /** One pass of the monitor thread's loop, without its one-second sleep. */
    static void tick() {
        PackageHolder holder = new PackageHolder();
        // The package is taken from the same lookup the monitor uses, then sent with the same
        // message code 1 that reset sends.
        holder.text = BGService.getForegroundPackage(RuntimeEnvironment.getApplication());
        Message.obtain(BGService.uiHandler, 1, holder).sendToTarget();
        // Idling runs the handler before tick returns, so the test can check its effects right
        // away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent nextActivity() {
        // Runs posted work first, so a start triggered from the main looper is recorded. Each
        // started intent is taken off the queue when read, and null means none is left.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits, up to 5 s, for a background poll to start an activity. */
    static Intent awaitActivity() throws InterruptedException {
        // Polls 50 times at 100 ms each, giving the 5 s limit, then gives null.
        for (int i = 0; i < 50; i++) {
            Intent started = nextActivity();
            if (started != null) return started;
            Thread.sleep(100);
        }
        return null;
    }

    static String className(Intent intent) {
        // Gives null both for no intent and for an intent with no explicit component.
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }
}
