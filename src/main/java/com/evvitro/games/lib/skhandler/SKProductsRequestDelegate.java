package com.evvitro.games.lib.skhandler;

import com.evvitro.games.lib.interop.NSError;

/**
 * Receives the answer of an SKProductsRequest, or the error that ended it.
 */
public interface SKProductsRequestDelegate {
    void productsRequest(SKProductsRequest request, SKProductsResponse response);
    void request(SKRequest request, NSError error);
}
