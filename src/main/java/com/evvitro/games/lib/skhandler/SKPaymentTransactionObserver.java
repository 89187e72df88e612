package com.evvitro.games.lib.skhandler;

/**
 * Hears the payment queue's transactions and the end of a restore (SKHandler.paymentQueue and
 * SKHandler.paymentQueueRestoreCompletedTransactionsFinished).
 */
public interface SKPaymentTransactionObserver {
}
