package com.evvitro.games.lib.skhandler;

/**
 * Receives the answer of an SKProductsRequest, or the error that ended it (SKHandler.productsRequest
 * and SKHandler.request).
 */
public interface SKProductsRequestDelegate {
}
