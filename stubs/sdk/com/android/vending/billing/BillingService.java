// Stand-in for the store's billing service (bound with action com.android.vending.billing.InAppBillingService.BIND).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Answers unpaid: nothing is owned and a purchase ends cancelled by the user, unpaid. */
public class BillingService extends Service {

	/** Only test code sets this: purchases are then paid and owned. */
	public static volatile boolean paidForTests;

	static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, DEVELOPER_ERROR = 5, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

	/** The store's catalogue: SKU -> title, description, price. */
	private static final Map<String, String[]> catalogue = new LinkedHashMap<String, String[]>();
	static {
		catalogue.put("adfree_and_stats", new String[] { "No ads and statistics", "Removes ads and opens your statistics", "2.99", "2990000" });
		catalogue.put("quizcross_stats", new String[] { "Statistics", "Opens your statistics", "0.99", "990000" });
		catalogue.put("quizcross_opponent_stats", new String[] { "Opponent statistics", "Opens statistics against each opponent", "0.99", "990000" });
		catalogue.put("quizcross_profile_pictures_halloween", new String[] { "Halloween avatars", "A set of Halloween profile pictures", "0.99", "990000" });
	}

	/** SKU -> purchase data, for purchases paid while paidForTests was set. */
	private final Map<String, String> owned = new LinkedHashMap<String, String>();

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? OK : BILLING_UNAVAILABLE;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			Bundle answer = new Bundle();
			ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
			if (skus == null) {
				answer.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
				return answer;
			}
			ArrayList<String> details = new ArrayList<String>();
			for (String sku : skus) {
				String[] item = catalogue.get(sku);
				if (item != null && "inapp".equals(type)) {
					details.add(json("productId", sku, "type", type, "price", "$" + item[2], "price_amount_micros", item[3], "price_currency_code", "USD", "title", item[0], "description", item[1]));
				}
			}
			answer.putInt("RESPONSE_CODE", OK);
			answer.putStringArrayList("DETAILS_LIST", details);
			return answer;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle answer = new Bundle();
			synchronized (owned) {
				if (!catalogue.containsKey(sku) || !"inapp".equals(type)) {
					answer.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
				} else if (owned.containsKey(sku)) {
					answer.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
				} else if (!paidForTests) {
					// When unpaid, this call itself answers USER_CANCELED, whereas the real
					// service answers OK with a buy intent and the store's screen reports the
					// cancel.
					answer.putInt("RESPONSE_CODE", USER_CANCELED);
				} else {
					long now = System.currentTimeMillis();
					String purchase = json("orderId", "order." + now, "packageName", packageName, "productId", sku, "purchaseTime", now, "purchaseState", 0, "developerPayload", developerPayload, "purchaseToken", "token." + sku + "." + now);
					// The SKU is owned as soon as the buy intent is made, before it is launched;
					// in the real store it is owned only after the user completes the purchase.
					owned.put(sku, purchase);
					Intent result = new Intent("com.android.vending.billing.PURCHASE").setPackage(getPackageName());
					// The signature is empty, whereas the real service signs the purchase data.
					result.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", "");
					answer.putInt("RESPONSE_CODE", OK);
					answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingService.this, 0, result, PendingIntent.FLAG_IMMUTABLE));
				}
			}
			return answer;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
			synchronized (owned) {
				for (Map.Entry<String, String> purchase : owned.entrySet()) {
					if ("inapp".equals(type)) {
						skus.add(purchase.getKey());
						data.add(purchase.getValue());
						signatures.add("");
					}
				}
			}
			Bundle answer = new Bundle();
			answer.putInt("RESPONSE_CODE", OK);
			answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return answer;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			synchronized (owned) {
				for (Map.Entry<String, String> purchase : owned.entrySet()) {
					if (purchaseToken != null && purchaseToken.equals(parse(purchase.getValue()).optString("purchaseToken"))) {
						owned.remove(purchase.getKey());
						return OK;
					}
				}
			}
			return ITEM_NOT_OWNED;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	private static JSONObject parse(String json) {
		try {
			return new JSONObject(json);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String json(Object... pairs) {
		JSONObject json = new JSONObject();
		try {
			for (int i = 0; i < pairs.length; i += 2) {
				json.put((String) pairs[i], pairs[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json.toString();
	}
}
