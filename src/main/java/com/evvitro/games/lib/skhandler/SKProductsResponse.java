package com.evvitro.games.lib.skhandler;

import com.evvitro.games.lib.interop.NSArray;

/**
 * The answer to an SKProductsRequest: the products found and the ids the store did not know.
 */
public class SKProductsResponse {
    public NSArray<SKProduct> products = new NSArray<SKProduct>();
    public NSArray<String> invalidProductIdentifiers = new NSArray<String>();
}
