/* Stand-in for the Play Store's billing service, in one process: it answers unpaid. Its catalogue
   and its owned purchases stay empty until a test's own call (or the example's) fills them. */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Answers billing calls from two in-memory maps and ignores the package name, the developer
 * payload and the continuation token; unlike the Play Store service it reports subscriptions as
 * unsupported (3), leaves INAPP_PURCHASE_ITEM_LIST out of getPurchases, and attaches a BUY_INTENT
 * even when it answers 4 or 7.
 */
public class BillingServiceStandIn extends IInAppBillingService.Stub {
	final Context context;
	final Map<String, String> catalogue = new LinkedHashMap<String, String>(); // sku -> details JSON
	final Map<String, String[]> owned = new LinkedHashMap<String, String[]>(); // sku -> purchase JSON, signature, token

	public BillingServiceStandIn(Context context) {
		this.context = context;
	}

	public void addProduct(String sku, String price) throws JSONException {
		catalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price).toString());
	}

	public void addPurchase(String purchaseJson, String signature) throws JSONException {
		JSONObject o = new JSONObject(purchaseJson);
		owned.put(o.getString("productId"), new String[] {purchaseJson, signature, o.getString("purchaseToken")});
	}

	static Bundle response(int code) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", code);
		return b;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
			if (catalogue.containsKey(sku))
				details.add(catalogue.get(sku));
		Bundle b = response(0);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle b = response(owned.containsKey(sku) ? 7 : catalogue.containsKey(sku) ? 0 : 4);
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (String[] p : owned.values()) {
			data.add(p[0]);
			signatures.add(p[1]);
		}
		Bundle b = response(0);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, String[]> e : owned.entrySet())
			if (e.getValue()[2].equals(purchaseToken)) {
				owned.remove(e.getKey());
				return 0;
			}
		return 8;
	}
}
