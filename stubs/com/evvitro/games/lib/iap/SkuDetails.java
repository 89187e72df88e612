// Billing stand-in: a product's store listing.
package com.evvitro.games.lib.iap;

/**
 * A plain holder whose fields are all constructor arguments.
 */
public class SkuDetails {
	final String sku, title, description, price, currency;

	SkuDetails(String sku, String title, String description, String price, String currency) {
		this.sku = sku;
		this.title = title;
		this.description = description;
		this.price = price;
		this.currency = currency;
	}

	public String getPrice() {
		return price;
	}

	public String getPriceCurrencyCode() {
		return currency;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
}
