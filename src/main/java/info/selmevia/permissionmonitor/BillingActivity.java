/*
 * Sets up an activity by loading settings, binding the in-app billing service and possibly
 * offering a rating prompt. Once the service connects, the connection queries owned in-app items.
 * It grants each item whose signature verifies and whose purchase state is 0. It then revokes
 * every product id from UpgradeActivity's list that was not granted in that pass. Granted ids are
 * also gathered in UpgradeActivity.keyMiddle. The binding is released in onDestroy. The rate
 * dialog appears on creation once the install is at least seven days old, until the user answers
 * it.
 */
package info.selmevia.permissionmonitor;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingActivity extends AppCompatActivity {
    private IInAppBillingService billingService;
    /**
     * Field initializers run during construction, so this is the activity itself.
     */
    private Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PermissionUtils.loadSettingsForActivity(context, this);

        // bindService returns before any connection exists; purchases are queried only later, in
        // onServiceConnected.
        connectBilling();

        showRateDialogIfDue();
    }

    private void connectBilling() {
        bindBillingService();
    }

    private void bindBillingService() {
        try {
            Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            // setPackage makes the intent explicit, which bindService requires on Android 5.0 and
            // later.
            intent.setPackage("com.android.vending");
            // Any failure here is only logged and leaves billingService null, so no purchase query
            // runs.
            bindService(intent, billingConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes queryPurchases and unbindBillingService skip the lost
            // service.
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                billingService = IInAppBillingService.Stub.asInterface(iBinder);

                queryPurchases();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void queryPurchases() {
            if (billingService != null) {
                try {
                    // Reset before querying so keyMiddle lists only this pass's grants; it stays
                    // empty when the response code is an error.
                    UpgradeActivity.keyMiddle = "";

                    // Billing API version 3, in-app items rather than subscriptions, and a null
                    // continuation token, which starts from the first result; one response is
                    // read.
                    Bundle ownedItems =
                            billingService.getPurchases(3, getPackageName(), "inapp", null);

                    // Starts with every known product id. Verified, purchased ids are removed in
                    // the loop, and what remains is revoked afterwards.
                    Hashtable<String, Boolean> remainedProductIds = UpgradeActivity.getProductIds();
                    int response = ownedItems.getInt("RESPONSE_CODE");
                    // 0 is the success code; for any other code nothing is granted or revoked.
                    if (response == 0) {
                        ArrayList<String> ownedSkus =
                                ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                        ArrayList<String> purchaseDataList =
                                ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatureList =
                                ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                        // The three lists are parallel, so index i in each refers to the same
                        // purchase.
                        for (int i = 0; i < purchaseDataList.size(); ++i) {
                            String purchaseData = purchaseDataList.get(i);
                            String signature = signatureList.get(i);
                            String productId = ownedSkus.get(i);

                            // Items with a missing or empty signature, or one that fails
                            // verification, are skipped, so they stay in remainedProductIds and
                            // are revoked.
                            if (signature == null || signature.equals("")) continue;
                            if (!PermissionUtils.verifySignature(UpgradeActivity.getPublicKey(), purchaseData, signature)) continue;

                            // Grant verified, purchased items and drop them from the revoke list
                            try {
                                JSONObject obj = new JSONObject(purchaseData);
                                int purchaseState = obj.getInt("purchaseState");
                                // purchaseState 0 means purchased; items in other states are not
                                // granted and remain on the revoke list.
                                if (purchaseState == 0) {
                                    if (remainedProductIds.containsKey(productId)) {
                                        remainedProductIds.remove(productId);
                                    }
                                    UpgradeActivity.grantPurchase(context, productId);
                                    // Example: owning "a" then "b" leaves keyMiddle as "a; b; ".
                                    UpgradeActivity.keyMiddle = UpgradeActivity.keyMiddle + productId + "; ";
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Runs after the loop so only ungranted ids are revoked; an exception
                        // outside the per-item JSON handling skips this call, so nothing is
                        // revoked in that pass.
                        UpgradeActivity.revokeAll(context, remainedProductIds);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unbindBillingService();
    }

    private void unbindBillingService() {
        try {
            // Unbinding is attempted only while a service reference is held.
            if (billingService != null) {
                unbindService(billingConnection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showRateDialogIfDue() {
        // askRate stays true until the user answers the dialog either way, so the check repeats on
        // each onCreate until then.
        if (!Settings2.askRate) return;

        long startTime = PermissionUtils.getFirstInstallTime(context);
        Calendar today = Calendar.getInstance();
        Calendar installDate = Calendar.getInstance();
        installDate.setTimeInMillis(startTime);

        long daysBetween = PermissionUtils.daysBetween(today.getTime(), installDate.getTime());
        // Seven days is the threshold; a daysBetween of 6 shows nothing.
        if (daysBetween >= 7) {
            showRateDialog();
        }
    }

    private void showRateDialog() {
        String title = context.getString(R.string.rate);
        String message = context.getString(R.string.do_you_rate);
        String yesText = context.getString(R.string.yes);
        String noText = context.getString(R.string.no);
        DialogInterface.OnClickListener yesButtonClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the store page for this package; if no activity handles the market
                        // link, the exception is ignored and askRate is still cleared below.
                        Uri uri = Uri.parse("market://details?id=" + getPackageName());

                        Intent i = new Intent(Intent.ACTION_VIEW, uri);

                        try {
                            startActivity(i);
                        } catch (ActivityNotFoundException e) {
                        }

                        Settings2.getInstance(context).setAskRate(false);
                    }
                };
        DialogInterface.OnClickListener noButtonClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Settings2.getInstance(context).setAskRate(false);
                    }
                };

        PermissionUtils.showTwoButtonDialog(context, title, message, yesText, noText, yesButtonClickListener, noButtonClickListener);
    }
}
