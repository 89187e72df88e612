// Billing stand-in: a finished purchase (only made when a test has switched billing to paid).
package com.evvitro.games.lib.iap;

public class Purchase {
	final String sku;

	Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
