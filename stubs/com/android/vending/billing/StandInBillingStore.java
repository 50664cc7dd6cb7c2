/*
 * Stand-in for the Play Store's billing service, which is not rebuilt here. It answers from a
 * product catalog that whoever starts it supplies. It answers unpaid: getPurchases lists only what
 * a test's own addPurchase call put there.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class StandInBillingStore extends IInAppBillingService.Stub {

    public static final int RESULT_OK = 0;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_ITEM_NOT_OWNED = 8;
    /** Action of the purchase screen that BUY_INTENT opens. */
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    private final Context context;
    private final Map<String, JSONObject> catalog = new LinkedHashMap<>();
    private final ArrayList<String> ownedIds = new ArrayList<>();
    private final ArrayList<String> purchaseData = new ArrayList<>();
    private final ArrayList<String> signatures = new ArrayList<>();
    private final Set<String> issuedTokens = new HashSet<>();

    public StandInBillingStore(Context context) {
        this.context = context;
    }

    public void addProduct(String productId, String title, String price, String description) throws JSONException {
        JSONObject details = new JSONObject();
        details.put("productId", productId);
        details.put("type", "inapp");
        details.put("price", price);
        details.put("title", title);
        details.put("description", description);
        catalog.put(productId, details);
    }

    /** For a test only: records an owned purchase that getPurchases then lists. */
    public void addPurchase(String productId, String data, String signature) {
        ownedIds.add(productId);
        purchaseData.add(data);
        signatures.add(signature);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> ids = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (ids != null) {
            for (String id : ids) {
                if (catalog.containsKey(id)) {
                    details.add(catalog.get(id).toString());
                }
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        if (!catalog.containsKey(sku)) {
            result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
            return result;
        }

        String token = UUID.randomUUID().toString();
        issuedTokens.add(token);

        Intent purchase = new Intent(ACTION_PURCHASE);
        purchase.setPackage("com.android.vending");
        purchase.putExtra("productId", sku);
        purchase.putExtra("purchaseToken", token);
        purchase.putExtra("developerPayload", developerPayload);

        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, issuedTokens.size(), purchase,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        // Play pages long purchase lists with a continuation token. Here continuationToken is
        // ignored and no token is ever returned.
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(ownedIds));
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchaseData));
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(signatures));
        return result;
    }

    @Override
    public int b(int apiVersion, String packageName, String purchaseToken) {
        // Play consumes only a token for an item actually bought, and drops that item from the
        // owned list. Here any token issued by getBuyIntent counts, bought or not, and tokens
        // given through addPurchase are never consumable. Consuming also leaves getPurchases
        // unchanged.
        return issuedTokens.remove(purchaseToken) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
}
