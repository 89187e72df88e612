package com.evvitro.games.lib.skhandler;

/**
 * What SKHandler caches and hands its delegate for one product: the id (lowercased) and the texts
 * to show, price and currency apart.
 */
public class SKProductInfo {
    public String productIdentifier;
    public String price;
    public String currency;
    public String localizedTitle;
    public String localizedDescription;

    public SKProductInfo initWithProduct(SKProduct product) {
        productIdentifier = product.productIdentifier;
        price = product.price;
        currency = product.currency;
        localizedTitle = product.localizedTitle;
        localizedDescription = product.localizedDescription;
        return this;
    }
}
