/*
 * Exercises BillingActivity and UpgradeActivity against a StandInBillingStore that Robolectric
 * binds in place of Play billing. Each test starts from TestSupport.reset and the two registered
 * products, then checks Settings2 state, dialogs and toasts. The signatures given here fail
 * verification, as the assertions show, so every purchase path ends refused or revoked.
 */
package info.selmevia.permissionmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    private Application app;
    private StandInBillingStore store;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.reset();
        store = new StandInBillingStore(app);
        store.addProduct(UpgradeActivity.removeAdProductId, "Remove ads (Permission Monitor)", "$1.99", "No more ads");
        store.addProduct(UpgradeActivity.donationProductId, "Donation", "$0.99", "Thanks");
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // The bind is matched by action and package. The component name given is only what the
        // connection reports back.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Store"), store);
    }

    /**
     * Only firstInstallTime moves. The rate prompt counts days from it, so 6 days gives no prompt
     * and 7 days gives one.
     */
    private void installedDaysAgo(int days) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
    }

    @Test
    public void resyncRevokesWhatIsNotVerified() throws Exception {
        // The flag starts true so the test can see it cleared: the store returns the purchase, but
        // its signature does not verify.
        Settings2.getInstance(app).setBuyRemoveAd(true);
        JSONObject purchase = new JSONObject().put("productId", "remove_ad").put("purchaseState", 0);
        store.addPurchase(UpgradeActivity.removeAdProductId, purchase.toString(), "c2lnbmF0dXJl");

        // Building MainActivity runs the purchase re-sync, and idling lets the store's reply be
        // handled before the checks.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(Settings2.buyRemoveAd);
        // The key is read with true as the default, so a key that was never written fails the
        // check as well.
        assertFalse(Settings2.getPrefs(app).getBoolean(Settings2.buyRemoveAdKey, true));
    }

    @Test
    public void ratePromptAfterSevenDaysUntilAnswered() {
        installedDaysAgo(6);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        installedDaysAgo(7);
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you like this app? Please rate it in the store.", shadowOf(dialog).getMessage().toString());
        // The negative button ends the prompt for good: askRateKey becomes false, and a later
        // launch, with dialog history reset, shows nothing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Settings2.getPrefs(app).getBoolean(Settings2.askRateKey, true));

        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    private UpgradeActivity openStore() {
        UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // populateItems lays out the ListView's rows so getChildAt returns views rather than null.
        shadowOf((ListView) activity.findViewById(R.id.lvProduct)).populateItems();
        return activity;
    }

    @Test
    public void storeListsProductsAndRefusesAnUnverifiedPurchase() throws Exception {
        UpgradeActivity activity = openStore();
        ListView list = activity.findViewById(R.id.lvProduct);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        // The store title "Remove ads (Permission Monitor)" is shown as "Remove ads ", keeping the
        // space that stood before the parenthesis.
        assertEquals("Remove ads ", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
        Button buy = row.findViewById(R.id.btnBuy);
        assertEquals("$1.99", buy.getText().toString());

        buy.performClick();
        // The buy click hands an intent sender to the activity; sending it queues the store's
        // purchase screen as the next started activity.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        request.send();
        Intent purchaseScreen = TestSupport.nextActivity();
        assertEquals(StandInBillingStore.ACTION_PURCHASE, purchaseScreen.getAction());
        assertEquals("remove_ad", purchaseScreen.getStringExtra("productId"));

        Intent result = new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", new JSONObject().put("productId", "remove_ad").toString())
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
        // Result -1 is RESULT_OK and response code 0 means success, so the signature check alone
        // refuses the purchase.
        shadowOf(activity).callOnActivityResult(request.requestCode, -1, result);
        assertEquals("The purchase could not be verified", ShadowToast.getTextOfLatestToast());
        assertFalse(Settings2.buyRemoveAd);
    }

    @Test
    public void unknownProductCannotBeBought() {
        UpgradeActivity activity = openStore();
        Button buy = ((ListView) activity.findViewById(R.id.lvProduct)).getChildAt(1).findViewById(R.id.btnBuy);
        ((ListEntry) buy.getTag()).packageName = "no_such_product";

        // The row's tag carries the product id in packageName. An id the store does not know gives
        // a toast and no intent sender.
        buy.performClick();

        assertEquals("Cannot process the request", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getLastIntentSenderRequest());
    }
}
