package com.evvitro.games.lib.skhandler;

/**
 * One product as the store describes it; price is the cleaned price text without the currency.
 */
public class SKProduct {
    public String productIdentifier;
    public String price;
    public String currency;
    public String localizedTitle;
    public String localizedDescription;
}
