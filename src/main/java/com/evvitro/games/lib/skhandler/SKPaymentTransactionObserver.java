package com.evvitro.games.lib.skhandler;

import com.evvitro.games.lib.interop.NSArray;

/**
 * Hears the payment queue's transactions and the end of a restore.
 */
public interface SKPaymentTransactionObserver {
    void paymentQueue(SKPaymentQueue queue, NSArray transactions);
    void paymentQueueRestoreCompletedTransactionsFinished(SKPaymentQueue queue);
}
