/*
 * In-app store for an ad-removal item and a repeatable donation, using the Play billing service
 * through its AIDL interface at API version 3. onCreate builds the list, whose adapter shares the
 * products list, and binds the service; once connected, queryProducts loads titles and prices,
 * checks signed purchases and grants or revokes the ad-removal flag in Settings2. A buy button
 * starts the purchase flow with request code 0, and onActivityResult verifies the returned data,
 * grants the item, thanks donors and marks the row as owned.
 */
package info.selmevia.permissionmonitor;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeActivity extends AppCompatActivity {
	

	/**
	 * Product ids used in the query, the purchase flow and getProductIds; grantPurchase and
	 * revokePurchase act only on removeAdProductId.
	 */
	public static String removeAdProductId = "remove_ad";
	public static String donationProductId = "donation_repeat";
	

	private ListView productList;
	private TextView emptyView;
	private ProductAdapter productAdapter;
	private Context context = null;
	private IInAppBillingService billingService;

	/**
	 * ProductAdapter is built over this same list, so refilling it and calling
	 * notifyDataSetChanged updates the screen.
	 */
	private List<ListEntry> products = new ArrayList<ListEntry>();
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// set activity context;
		this.context = this;
		
		PermissionUtils.loadSettings(this, this);

		setupLayout();
		setupActionBar();
	}

	private void setupActionBar() {

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		setTitle(context.getString(R.string.store));
	}

	private void setupLayout() {
		setContentView(R.layout.activity_upgrade);
		setupViews();
	}

	private void setupViews() {

		emptyView = findViewById(R.id.emptyView);
		productList = findViewById(R.id.lvProduct);

		// The loading text stays until products arrive; queryProducts swaps it when none are
		// found.
		emptyView.setText(context.getString(R.string.loading));

		productList.setEmptyView(emptyView);

		productAdapter = new ProductAdapter(context,
				R.layout.product_list_row);

		productList.setAdapter(productAdapter);

		bindBillingService();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// billingService is non-null only between the connect and disconnect callbacks, and
		// unbinding is tied to that window.
		if (billingService != null) {
			unbindService(billingConnection);
		}
	}

	private void bindBillingService() {
		Intent intent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");

		bindService(intent, billingConnection, Context.BIND_AUTO_CREATE);
	}

	private ServiceConnection billingConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			billingService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Products are queried only once the binder exists, since every billing call needs it.
			billingService = IInAppBillingService.Stub.asInterface(service);
			queryProducts();
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Rebuilds products from the service and syncs ownership. Each DETAILS_LIST JSON becomes a
	 * ListEntry: productId into packageName, title into title, description into subtitle, price
	 * into summary (shown as the button text) and type into appLabel. A nonzero response code
	 * skips that step; an empty result switches the empty view to the no-products text.
	 */
	private void queryProducts() {
		if (billingService != null) {

			products.clear();

			ArrayList<String> productIdList = new ArrayList<String>();
			productIdList.add(removeAdProductId);
			productIdList.add(donationProductId);

			boolean isChinese = Settings2.isChinese;
			

			try {
				Bundle request = new Bundle();
				request.putStringArrayList("ITEM_ID_LIST", productIdList);

				// Starts with every known product id; each verified owned purchase is removed
				// below and whatever remains is revoked, so an item no longer owned loses its
				// grant.
				Hashtable<String, Boolean> purchasedList = getProductIds();

				Bundle queryResult = billingService.getSkuDetails(3, context
						.getPackageName(), "inapp", request);

				Bundle purchaseResult = billingService.getPurchases(3,
						getPackageName(), "inapp", (String) null);

				int queryResponseCode = queryResult.getInt("RESPONSE_CODE");
				int purchaseResponseCode = purchaseResult.getInt("RESPONSE_CODE");

				if (queryResponseCode == 0) {
					ArrayList<String> productDetailList = queryResult
							.getStringArrayList("DETAILS_LIST");

					for (String productDetail : productDetailList) {
						JSONObject productDetailJson = new JSONObject(
								productDetail);

						String sku = productDetailJson.getString("productId");
						String price = productDetailJson.getString("price");
						String type = productDetailJson.getString("type");
						String name = productDetailJson.getString("title");

						// Cuts from the first '(' on, so "Remove ads (extra)" becomes "Remove ads
						// " with its trailing space.
						if (name.contains("(")) {
							name = name.substring(0, name.indexOf("("));
						}

						String description = productDetailJson
								.getString("description");

						ListEntry listEntry = new ListEntry();
						listEntry.packageName = sku;
						listEntry.title = name;
						listEntry.subtitle = description;
						listEntry.summary = price;
						listEntry.appLabel = type;

						products.add(listEntry);
					}
				}

				if (purchaseResponseCode == 0) {

					ArrayList<String> purchaseDataList = purchaseResult
							.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					
					// The three lists are read by the same index i, so entry i of each describes
					// one purchase.
					ArrayList<String> purchaseModels = purchaseResult
							.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatures = purchaseResult
							.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

					for (int i = 0; i < purchaseModels.size(); i++) {
						String purchaseModelString = purchaseModels.get(i);
						String signature = signatures.get(i);
						
						String productId = purchaseDataList.get(i);

						// Unsigned or unverified purchases are skipped, so they are neither
						// granted nor removed from purchasedList; a skipped ad-removal item is
						// therefore revoked below.
						if (signature == null || signature.equals(""))
							continue;

						boolean verified = PermissionUtils.verifySignature(
								UpgradeActivity.getPublicKey(),
								purchaseModelString, signature);

						if (verified == false)
							continue;

						JSONObject purchaseModel = new JSONObject(
								purchaseModelString);

						int purchaseState = purchaseModel.getInt("purchaseState");

						// Only purchase state 0 grants; any other state leaves the id in
						// purchasedList.
						switch (purchaseState) {
						case 0:
							if (purchasedList.containsKey(productId)) {
								purchasedList.remove(productId);
							}

							// a verified purchase is owned: grant it here
							markOwned(productId);
							grantPurchase(context, productId);

							break;
						}
					} // end for

					// Example: with only the donation verified, purchasedList still holds
					// remove_ad and its flag is set to false. A nonzero purchase response code
					// skips this step and leaves the flags as they were.
					revokeAll(context, purchasedList);

				}

				if (productAdapter != null) {

					productAdapter.notifyDataSetChanged();
				}

			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (products.size() == 0) {
			emptyView.setText(R.string.no_iab_product);
		}
	}
	
	/**
	 * Returns a new table of both ids on each call, so callers may remove entries freely.
	 */
	public static Hashtable<String, Boolean> getProductIds(){
		Hashtable<String, Boolean> list = new Hashtable<String, Boolean>();
		list.put(removeAdProductId, true);
		list.put(donationProductId, true);
		
		return list;
	}
	

	public static String keyHead = "";
	public static String keyTail = "";
	public static String keyMiddle = "";
	public static String keySalt = "";
	
	/**
	 * Builds the verification key from the head and tail parts with the salt only when keyHead is
	 * exactly 200 characters; otherwise returns an empty string.
	 */
	public static String getPublicKey(){
		if( keyHead.length() == 200 ){
			return PermissionUtils.base64XorDecode(keyHead, keySalt) + PermissionUtils.base64XorDecode(keyTail, keySalt);
		} else {
			return "";
		}
	}
	
	/**
	 * Calls revokePurchase for every key; a null table does nothing.
	 */
	public static void revokeAll(Context context, Hashtable<String, Boolean> list ){
		
		if( list != null ){
			for( Enumeration<?> e = list.keys(); e.hasMoreElements(); ){
				String val = e.nextElement().toString();
				revokePurchase( context, val );
			}
		}
		
	}

	public static void grantPurchase(Context context, String productId) {
		if (productId.equals(removeAdProductId)) {
			Settings2.getInstance(context).setBuyRemoveAd( true );
		}
	}

	public static void revokePurchase(Context context, String productId) {
		if (productId.equals(removeAdProductId)) {
			Settings2.getInstance(context).setBuyRemoveAd( false );
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Request code 0 is the one startPurchase passes to startIntentSenderForResult; a missing
		// RESPONSE_CODE reads as -999 and is ignored.
		if (requestCode == 0) {
			int responseCode = intent.getIntExtra("RESPONSE_CODE", -999);

			String purchaseDataString = intent
					.getStringExtra("INAPP_PURCHASE_DATA");

			String dataSignature = intent
					.getStringExtra("INAPP_DATA_SIGNATURE");

			if (responseCode == 0) {
				try {

					boolean verified = PermissionUtils
							.verifySignature( UpgradeActivity.getPublicKey(),
									purchaseDataString, dataSignature);

					// On failed verification nothing is granted and the row stays buyable.
					if (verified == false) {

						Toast.makeText(
								context,
								context.getString(R.string.data_signature_verification_failed),
								Toast.LENGTH_LONG).show();
						return;
					}

					JSONObject purchaseJsonObject = new JSONObject(
							purchaseDataString);

					String productId = purchaseJsonObject
							.getString("productId");

					// Ad removal is granted here; for a donation the purchase token is read and
					// passed with the package name to the billing service.
					if (productId.equals(removeAdProductId)) {

						Settings2.getInstance(context).setBuyRemoveAd( true );

						Toast.makeText(context,
								context.getString(R.string.ad_removed),
								Toast.LENGTH_LONG).show();

					} else if (productId.equals(donationProductId)) {

						String purchaseToken = purchaseJsonObject
								.getString("purchaseToken");

						int response = 0;
						
						try {
							
							response = billingService.b(
									3,
									context.getPackageName(),
									purchaseToken);

							Log.d("permission", "Consume response:" + response);
							
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						
							if (response == 0 || true) {

							Toast.makeText(
									context,
									context.getString(R.string.thankyou_donation),
									Toast.LENGTH_LONG).show();
						}

					}

					// The bought product is marked owned, which disables its buy button until the
					// list is rebuilt.
					markOwned(productId);
					productAdapter.notifyDataSetChanged();

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Sets selected on every entry whose productId matches; the adapter disables the buy button of
	 * selected rows.
	 */
	private void markOwned(String productId) {
		if (products != null) {
			for (int i = 0; i != products.size(); i++) {
				ListEntry e = products.get(i);

				if (e.packageName.equals(productId)) {
					e.selected = true;
				}
			}
		}

	}

	class ProductAdapter extends ArrayAdapter<ListEntry> {

		Context context;
		int layoutResId;

		public ProductAdapter(Context context, int layoutResourceId) {
			super(context, layoutResourceId, products);

			this.context = context;
			this.layoutResId = layoutResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ProductViewHolder holder;
			// A new row gets a holder stored in its tag; a recycled row reuses it, skipping the
			// findViewById lookups.
			if (convertView == null) {

				convertView = View.inflate(getContext(), layoutResId, null);
				holder = new ProductViewHolder(convertView);
				convertView.setTag(holder);

			} else {
				holder = (ProductViewHolder) convertView.getTag();
			}

			ListEntry product = products.get(position);
			holder.nameView.setText(product.title);
			holder.descriptionView.setText(product.subtitle);
			holder.buyButton.setText(product.summary);
			// The button carries its current entry in its tag, so the click buys the product now
			// shown even after the view is recycled.
			holder.buyButton.setTag(product);

			if (product.selected == true) {
				holder.buyButton.setEnabled(false);
			} else {
				holder.buyButton.setEnabled(true);
			}

			holder.buyButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					ListEntry product = (ListEntry) view.getTag();
					if (product != null) {
						startPurchase(product.packageName);
					}
				}
			});

			return convertView;
		}

		/**
		 * Requests a buy intent with API version 3 and a fixed payload string, then launches it
		 * with request code 0 so onActivityResult gets the result; without a BUY_INTENT a short
		 * toast is shown, and exceptions are only logged.
		 */
		private void startPurchase(String productId) {
			try {
				Bundle buyIntentBundle = billingService.getBuyIntent(
						3, context.getPackageName(),
						productId, "inapp", "developer_layload");

				PendingIntent pendingIntent = buyIntentBundle
						.getParcelable("BUY_INTENT");

				if (pendingIntent != null) {
					startIntentSenderForResult(pendingIntent.getIntentSender(),
							0, new Intent(), Integer.valueOf(0),
							Integer.valueOf(0), Integer.valueOf(0));
				} else {
					Toast.makeText(context,
							context.getString(R.string.cannot_process_request),
							Toast.LENGTH_SHORT).show();
				}

			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public int getCount() {
			return products == null ? 0 : products.size();
		}

	}

	/**
	 * Holds the name, description and buy-button views of one row.
	 */
	static class ProductViewHolder {
		public TextView nameView;
		public TextView descriptionView;
		public Button buyButton;

		public ProductViewHolder(View view) {
			nameView = view.findViewById(R.id.tvName);
			descriptionView = view.findViewById(R.id.tvDescription);
			buyButton = view.findViewById(R.id.btnBuy);
		}

	}
}
