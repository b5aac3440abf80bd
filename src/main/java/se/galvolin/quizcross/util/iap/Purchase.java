/*
 * Parses one purchase's JSON record and keeps its product id, purchase time and the raw text.
 */
package se.galvolin.quizcross.util.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase whose store signature IabHelper has verified.
 */
public class Purchase {
	private final String mSku, mJson;
	private final long mPurchaseTime;

	/**
	 * Malformed JSON throws, but a missing productId reads as an empty string and a missing
	 * purchaseTime as 0.
	 */
	Purchase(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mJson = json;
		mSku = o.optString("productId");
		mPurchaseTime = o.optLong("purchaseTime");
	}

	public String getSku() {
		return mSku;
	}

	public long getPurchaseTime() {
		return mPurchaseTime;
	}

	@Override
	public String toString() {
		return "PurchaseInfo:" + mJson;
	}
}
