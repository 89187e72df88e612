// Billing stand-in for the in-app billing helper: no store is reached. A product query answers with
// the requested products and no purchases; every purchase is answered unpaid. Only code among the
// tests may switch it to paid (paidForTests).
package com.evvitro.games.lib.iap;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.List;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	/** Set only by tests. */
	static boolean paidForTests = false;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public IabHelper(Context context) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful (billing stand-in)"));
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, List<String> moreSubsSkus, QueryInventoryFinishedListener listener) {
		Inventory inv = new Inventory();
		if (querySkuDetails && moreSkus != null) {
			for (String sku : moreSkus) {
				inv.addSkuDetails(new SkuDetails(sku, sku, sku, "1.00", "USD"));
			}
		}
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful (billing stand-in)"), inv);
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		if (paidForTests) {
			Log.d("Billing", "purchase " + sku + " paid (test)");
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(sku));
		} else {
			Log.d("Billing", "purchase " + sku + " not paid (billing stand-in)");
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Not paid (billing stand-in)"), null);
		}
	}
}
