/*
 * Callbacks for a fetched product list, null when a fetch fails, and for completed purchases.
 */
package com.evvitro.games.lib.skhandler;

import com.evvitro.games.lib.iap.Purchase;
import com.evvitro.games.lib.interop.NSMutableArray;

public interface SKHandlerDelegate {
    void productsRetrieved(NSMutableArray<SKProductInfo> products);
    void purchaseSucceeded(Purchase purchase, boolean onStartup);
}
