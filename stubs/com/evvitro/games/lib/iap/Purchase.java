// Billing stand-in: a finished purchase (only made when a test has switched billing to paid).
package com.evvitro.games.lib.iap;

public class Purchase {
	final String sku;
	final String orderId;

	Purchase(String sku, String orderId) {
		this.sku = sku;
		this.orderId = orderId;
	}

	public String getSku() {
		return sku;
	}

	public String getOrderId() {
		return orderId;
	}
}
