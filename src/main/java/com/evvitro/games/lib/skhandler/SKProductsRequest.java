/*
 * Fetches product details from the billing helper for a set of product IDs and builds an
 * SKProductsResponse from them. The IDs are lowercased once at setup, the query runs inside a
 * queued IAPTransaction, and the reply is handed to the delegate's productsRequest on the GL
 * thread. IDs without details, or every ID when the query fails, are listed as invalid.
 */
package com.evvitro.games.lib.skhandler;

import com.evvitro.games.engine.app.STMainActivity;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.engine.iap.IAPManager;
import com.evvitro.games.engine.iap.IAPTransaction;
import com.evvitro.games.lib.iap.IabHelper;
import com.evvitro.games.lib.iap.IabResult;
import com.evvitro.games.lib.iap.Inventory;
import com.evvitro.games.lib.iap.SkuDetails;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSSet;

import java.util.ArrayList;
import java.util.Locale;

public class SKProductsRequest {
    /**
     * Must be set before start(); the query callback dereferences it.
     */
    public SKHandler delegate;
    /**
     * Lets the nested callbacks pass this request to the delegate.
     */
    public final SKProductsRequest request = this;
    public NSSet<String> keys;

    /**
     * Lowercases with Locale.US so the stored IDs match the keys SKHandler.productForKey looks up.
     */
    public SKProductsRequest initWithProductIdentifiers(NSSet<String> keys) {
        this.keys = new NSSet<String>();
        for (String s : keys){
            this.keys.add(s.toLowerCase(Locale.US));
        }
        return this;
    }
    public void start() {
        IAPManager.addNewTransationUI(new IAPTransaction("Load Items"){
            public void operation(final STMainActivity activity,final IAPTransaction transation){
                try
                {
                    activity.iapHelper.queryInventoryAsync(true, new ArrayList<String>(keys), null, new IabHelper.QueryInventoryFinishedListener() {
                        public void onQueryInventoryFinished(IabResult result, Inventory inv)
                        {
                            SKProductsResponse resposnse = new SKProductsResponse();
                            if (result.isSuccess())
                            {
                                boolean containsMoreThanTwoDigits = false;
                                boolean containsOnlyOneDigit = false;
                                for (String productID : keys)
                                {
                                    if (inv.hasDetails(productID))
                                    {
                                        SKProduct product = new SKProduct();
                                        SkuDetails skud = inv.getSkuDetails(productID);
                                        product.productIdentifier = productID;
                                        product.localizedDescription = skud.getDescription();
                                        product.localizedTitle = skud.getTitle();
                                        product.currency = skud.getPriceCurrencyCode();
                                        String price = skud.getPrice();
                                        // Keeps only digits, dots and commas, so currency symbols
                                        // and letters vanish: a displayed $1,299.00 becomes
                                        // 1,299.00.
                                        price = price.replaceAll("[^0-9.,]+","");
                                        price = price.replace(String.valueOf('\u00A0'), " ").trim();
                                        product.price = price;
                                        resposnse.products.add(product);
                                        // These flags gate the trimming below: the first is set by
                                        // any price over six characters, the second by any price
                                        // not ending in .00.
                                        if (price.length() > 6)
                                            containsMoreThanTwoDigits = true;
                                        if (!price.endsWith(".00"))
                                            containsOnlyOneDigit = true;
                                    }
                                    else
                                    {
                                        resposnse.invalidProductIdentifiers.add(productID);
                                    }
                                }
                                // Trailing .00 is cut from every price only when some price is
                                // longer than six characters and all end in .00: 1,299.00 and 4.00
                                // become 1,299 and 4, but adding 0.99 leaves all three unchanged.
                                for (SKProduct p : resposnse.products) {
                                    if (!containsOnlyOneDigit && containsMoreThanTwoDigits)
                                        p.price = p.price.substring(0, p.price.length() - 3);
                                }
                            }
                            if (result.isFailure())
                            {
                                // A failed query marks every requested ID invalid, which SKHandler
                                // turns into a null result.
                                resposnse.invalidProductIdentifiers = new NSArray<String>(keys);
                            }
                            final SKProductsResponse response = resposnse;
                            // The transaction is finished here, before the delegate runs on the GL
                            // thread.
                            transation.finish();
                            STMainActivity.instance.runOnGLThread(new Runnable() {
                                public void run() {
                                    delegate.productsRequest(request, response);
                                }
                            });
                        }
                    });
                }
                catch (Exception e){
                    // An exception while starting the query finishes the transaction but never
                    // calls the delegate, so SKHandler reports nothing for this fetch.
                    transation.finish();
                    D.error(e);
                }
            }
        });
    }
}
