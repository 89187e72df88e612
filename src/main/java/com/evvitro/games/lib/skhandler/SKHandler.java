/*
 * Brokers product catalog lookups and purchases between the game and the in-app billing helper.
 * requestProductsData answers from the products cache when every key is cached and the last fetch
 * is under an hour old. Otherwise it starts an SKProductsRequest, whose reply comes back through
 * productsRequest, which fills the cache and notifies the delegate. purchaseProduct queues a
 * billing transaction and reports success to the game object on the GL thread. One shared instance
 * is built lazily through sharedHandler.
 */
package com.evvitro.games.lib.skhandler;

import com.mitavan.grakk.breckbriekir.game.game.Game;
import com.evvitro.games.engine.app.ActivityRunnable;
import com.evvitro.games.engine.app.STMainActivity;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.engine.iap.IAPManager;
import com.evvitro.games.engine.iap.IAPTransaction;
import com.evvitro.games.lib.gaiextension.GAI;
import com.evvitro.games.lib.iap.IabHelper;
import com.evvitro.games.lib.iap.IabResult;
import com.evvitro.games.lib.iap.Purchase;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSDate;
import com.evvitro.games.lib.interop.NSError;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableDictionary;
import com.evvitro.games.lib.interop.NSNumber;
import com.evvitro.games.lib.interop.NSSet;
import com.evvitro.games.lib.interop.Selector;
import com.evvitro.games.lib.interop.dispatch_once_t;

import java.util.Locale;

public class SKHandler implements SKProductsRequestDelegate, SKPaymentTransactionObserver {
    /**
     * Guards the one-time creation of the shared instance in sharedHandler().
     */
    static dispatch_once_t onceToken = new dispatch_once_t();
    static SKHandler sharedHandler = null;

    public SKHandlerDelegate delegate;
    public SKProductsRequest productsRequest;
    /**
     * Product info keyed by product identifier; the keys come lowercased from SKProductsRequest,
     * matching the lowercasing in productForKey.
     */
    public NSMutableDictionary<String, SKProductInfo> products;
    /**
     * Seconds since the reference date of the last started fetch; init sets it to the distant past
     * so the first call always fetches.
     */
    public double lastProductsRequest;

    public static SKHandler sharedHandler() {
        F.dispatch_once(onceToken, new ExtendedRunnable() {
            @Override
            public void callback() {
                sharedHandler = new SKHandler().init();
            }
        });
        return sharedHandler;
    }

    public SKHandler init() {
        products = NSMutableDictionary.dictionary();
        lastProductsRequest = NSDate.distantPast().timeIntervalSinceReferenceDate();
        return this;
    }

    /**
     * Lowercases with Locale.US so lookups match the cached keys whatever the caller's case or
     * default locale; returns null for a product never fetched.
     */
    public SKProductInfo productForKey(String key) {
        return products.objectForKey(key.toLowerCase(Locale.US));
    }

    public boolean canMakePayments() {
        return SKPaymentQueue.canMakePayments();
    }

    /**
     * Fetches when the cache is an hour old or any key is missing, otherwise hands the cached
     * entries to the delegate at once, in the set's iteration order. Example: last fetch at 1000 s
     * and now 4500 s gives 3500 < 3600, so the cache is used if every key is found.
     */
    public void requestProductsData(NSSet<String> keys) {
        boolean needRequest = false;
        NSMutableArray requestedProducts = new NSMutableArray(keys.count());
        double currentDate = NSDate.timeIntervalSinceReferenceDate();
        if ((currentDate - lastProductsRequest) >= (60 * 60)) {
            needRequest = true;//refresh products after every hour
        }
        if (!needRequest) {
            for (String key : keys) {
                SKProductInfo product = productForKey(key);
                if (product == null) {
                    needRequest = true;
                    // One miss refetches the whole set, so the partly filled requestedProducts is
                    // dropped.
                    break;
                }
                requestedProducts.addObject(product);
            }
        }
        if (needRequest) {
            // The timestamp moves when the fetch starts, not when it succeeds, so a failed fetch
            // still defers the hourly refresh; only a missing key forces an earlier one.
            lastProductsRequest = currentDate;
            productsRequest = new SKProductsRequest().initWithProductIdentifiers(keys);
            productsRequest.delegate = this;
            productsRequest.start();
        } else {
            // Delivered only when a delegate is set and answers the selector.
            if ((delegate != null) && (productsRetrievedSelector.respondsOn(delegate))) {
                productsRetrievedSelector.performOn(delegate, requestedProducts);
            }
        }
    }

    public static Selector productsRetrievedSelector = new Selector("productsRetrieved", NSMutableArray.class);

    /**
     * Runs inside a queued IAPTransaction; each outcome shown, success, failure or an exception
     * from launchPurchaseFlow, finishes the transaction once.
     */
    public void purchaseProduct(final String productID) {
        IAPManager.addNewTransationUI(new IAPTransaction("Purchase Item "+productID){
            @Override
            public void operation(final STMainActivity activity, final IAPTransaction transaction) {
                final IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
                    public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
                        if (result.isSuccess()) {
                            D.e("Successfull purchase");
                            try {
                                // substring(14) drops the first 14 characters of the ID for the
                                // event label; a shorter ID throws, and the catch only logs it so
                                // the purchase still completes.
                                GAI.sendEventsToDefaultTrackerWithCategory("Purchase_Event", "Purchase_Approved", new Object[]{productID.substring(14), NSNumber.numberWithInt(0)});
                            } catch (Exception e) {
                                D.error(e);
                            }
                            // The transaction is finished on the GL thread only after
                            // purchaseSucceeded returns.
                            STMainActivity.onGlThread(new ActivityRunnable() {
                                @Override
                                public void run() {
                                    Game.game().purchaseSucceeded(purchase, false);
                                    transaction.finish();
                                }
                            });
                        }
                        else{
                            transaction.finish();
                            try {
                                GAI.sendEventsToDefaultTrackerWithCategory("Purchase_Event", "Purchase_Failed", new Object[]{productID.substring(14) + ":" + result.getMessage(), NSNumber.numberWithInt(0)});
                            } catch (Exception e) {
                                D.error(e);
                            }
                        }
                    }
                };
                try {
                    activity.iapHelper.launchPurchaseFlow(activity, productID, 10000,
                            purchaseFinishedListener);
                }
                catch (Exception e){
                    transaction.finish();
                    D.error(e);
                }
            }
        });
    }

    public void restoreProducts() {
    }

    /**
     * Any invalid identifier turns the whole reply into a failure: the delegate gets null and
     * valid products in the same reply are neither cached nor reported. Otherwise each product is
     * wrapped, cached under its identifier, replacing an older entry, and passed on in reply
     * order.
     */
    public void productsRequest(final SKProductsRequest request, SKProductsResponse response) {
        if (response.invalidProductIdentifiers.count() != 0) {
            for(String invalidProduct : response.invalidProductIdentifiers) {
                D.error("Invalid product, %s", invalidProduct);
            }
            if (delegate != null) {
                delegate.productsRetrieved(null);
            }
        }
        else if (response.products.count() == 0) {
            D.error("No product IDs in response");
            if (delegate != null) {
                delegate.productsRetrieved(null);
            }
        }
        else {
            NSMutableArray<SKProductInfo> requestedProducts = new NSMutableArray(response.products.count());
            for (SKProduct product : response.products) {
                SKProductInfo productInfoObject = new SKProductInfo().initWithProduct(product);
                products.setObject(productInfoObject, product.productIdentifier);
                requestedProducts.addObject(productInfoObject);
            }
            if (delegate != null) {
                delegate.productsRetrieved(requestedProducts);
            }
        }
    }

    public void request(final SKRequest request, final NSError error) {

    }

    public void paymentQueue(final SKPaymentQueue queue, final NSArray transactions) {

    }

    /**
     * Reports an empty list, and only when a delegate answers productsRestoredSelector.
     */
    public void paymentQueueRestoreCompletedTransactionsFinished(final SKPaymentQueue queue) {
        NSMutableArray restoredProducts = NSMutableArray.array();
        if ((delegate != null) && (productsRestoredSelector.respondsOn(delegate))) {
            productsRestoredSelector.performOn(delegate, restoredProducts);
        }
    }

    public static Selector productsRestoredSelector = new Selector("productsRestored", NSMutableArray.class);

}
