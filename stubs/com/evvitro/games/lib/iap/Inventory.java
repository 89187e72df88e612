// Billing stand-in: the product details a query found.
package com.evvitro.games.lib.iap;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps product details only, one per product id.
 */
public class Inventory {
	final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();

	void addSkuDetails(SkuDetails details) {
		skuMap.put(details.sku, details);
	}

	public boolean hasDetails(String sku) {
		return skuMap.containsKey(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}
}
