/*
 * Control runs through a single queue of started intents that the shadowed Application records.
 * Each turn handles one intent and then drains the main looper, so the app's posted work can queue
 * more. An intent is either reported as the billing bind, reported as a request to the system, or
 * built with Robolectric as a service or an activity. Before the loop starts, the test sets the
 * package install time, usage-access mode, overlay and listener settings, and the billing binding,
 * because the app reads them on launch.
 */
package info.selmevia.permissionmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * The start command (see README): runs the app the way a phone does, under Robolectric. It sends
 * the launcher intent, then starts each of the app's activities and services that the app asks
 * for, in order, and prints each screen it reaches. With -Dgrant=true overlay, usage access and
 * notification access are granted first, as a user does in Settings. Binding Play billing reaches
 * the stand-in store of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PhoneStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Installed just now.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis();

        // A new phone has usage access at its default mode, which is not a grant.
        boolean grant = Boolean.getBoolean("grant");
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid,
                app.getPackageName(), grant ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
        if (grant) {
            ShadowSettings.setCanDrawOverlays(true);
            // Notification access is read from this secure setting as flattened component names,
            // so writing only NLService's name makes it the single enabled listener.
            Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                    new ComponentName(app, NLService.class).flattenToString());
            System.out.println("Granted: overlay, usage access, notification access");
        }

        // Both products use the ids UpgradeActivity asks the store for, so its product list fills
        // as it would on a device.
        StandInBillingStore store = new StandInBillingStore(app);
        store.addProduct(UpgradeActivity.removeAdProductId, "Remove ads", "$1.99", "No more ads");
        store.addProduct(UpgradeActivity.donationProductId, "Donation", "$0.99", "Support the developer");
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Any bindService with an intent filter-equal to billing connects to store under this
        // component name.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", StandInBillingStore.class.getName()), store);

        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The loop ends when neither queue has an intent left. Services are taken before
        // activities, so a service queued together with an activity runs first.
        while (next != null) {
            ComponentName component = next.getComponent();
            // filterEquals ignores extras, so any start with the billing action and package is
            // reported here instead of being launched.
            if (next.filterEquals(billing)) {
                System.out.println("Binds Play billing: the stand-in store answers");
            } else if (component == null || !app.getPackageName().equals(component.getPackageName())) {
                System.out.println("Asks the system for: " + next);
            } else {
                Class<?> type = Class.forName(component.getClassName());
                // Services get onCreate, then onStartCommand with flags 0 and start id 1. They are
                // never bound or destroyed here.
                if (Service.class.isAssignableFrom(type)) {
                    System.out.println("Service started: " + type.getName());
                    Robolectric.buildService(type.asSubclass(Service.class), next).create().startCommand(0, 1);
                } else {
                    // setup drives the activity through create, start, resume and visible. Idling
                    // afterwards lets posted work, such as dialogs, appear before the screen is
                    // read.
                    Activity activity = Robolectric.buildActivity(type.asSubclass(Activity.class), next).setup().get();
                    shadowOf(Looper.getMainLooper()).idle();
                    printScreen(activity);
                }
            }
            // Idling again after each step lets work posted during a service start queue its
            // intents before the next one is taken.
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedService();
            if (next == null) next = shadowOf(app).getNextStartedActivity();
        }
    }

    private static void printScreen(Activity activity) {
        // A finishing activity is listed by name only and none of its views are read.
        System.out.println("Screen: " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
        if (activity.isFinishing()) return;
        System.out.println("  title: " + activity.getTitle());
        for (String text : texts(activity.getWindow().getDecorView(), new ArrayList<String>())) {
            System.out.println("  text: " + text);
        }
        // Only the most recent dialog is checked, and only while it still shows, so a dialog
        // dismissed earlier is not printed again.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            for (String text : texts(dialog.getWindow().getDecorView(), new ArrayList<String>())) {
                System.out.println("  dialog: " + text);
            }
        }
    }

    private static List<String> texts(View view, List<String> found) {
        // A view that is not VISIBLE prunes its whole subtree. Empty TextViews are skipped, and
        // texts are collected depth-first with each parent before its children.
        if (view.getVisibility() != View.VISIBLE) return found;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}
