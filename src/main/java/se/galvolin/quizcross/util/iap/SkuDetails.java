package se.galvolin.quizcross.util.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store product as the store describes it; the price is formatted in the user's currency.
 */
public class SkuDetails {
	private final String mSku, mTitle, mPrice, mJson;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mJson = json;
		mSku = o.optString("productId");
		mTitle = o.optString("title");
		mPrice = o.optString("price");
	}

	public String getSku() {
		return mSku;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getPrice() {
		return mPrice;
	}

	@Override
	public String toString() {
		return "SkuDetails:" + mJson;
	}
}
