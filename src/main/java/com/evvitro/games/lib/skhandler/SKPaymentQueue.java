/*
 * Reports whether the running activity has marked in-app billing ready.
 */
package com.evvitro.games.lib.skhandler;

import com.evvitro.games.engine.app.STMainActivity;

public class SKPaymentQueue {
    public static boolean canMakePayments() {
        return STMainActivity.instance.iapIsReady;
    }
}
