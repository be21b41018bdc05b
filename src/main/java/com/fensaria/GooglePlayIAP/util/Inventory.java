/*
 * Caches what a query found: owned purchases and store details, each map keyed by sku. A sku that
 * isn't present gives null or false, and erasePurchase removes one purchase from the cache only.
 */
package com.fensaria.GooglePlayIAP.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	public boolean hasDetails(String sku) {
		return mSkuMap.containsKey(sku);
	}

	public void erasePurchase(String sku) {
		mPurchaseMap.remove(sku);
	}
}
