/*
 * Queues in-app purchase transactions and runs them one at a time from a periodic update. Callers
 * enqueue through the UI-thread or GL-thread variant. Roughly once per accumulated second, and
 * only while the activity reports IAP ready, update drops the head once it is finished and starts
 * the new head if it is not busy.
 */
package com.evvitro.games.engine.iap;

import com.evvitro.games.engine.app.ActivityRunnable;
import com.evvitro.games.engine.app.STMainActivity;

import java.util.ArrayList;
import java.util.List;

public class IAPManager {

    public static List<IAPTransaction> transactions = new ArrayList<IAPTransaction>();
    /**
     * Accumulated dt since the last queue check. It keeps growing while the queue is empty, so the
     * first enqueued item is looked at on the next update.
     */
    public static float updateFrequency = 0;

    public static void update(float dt) {
        updateFrequency += dt;
        if (transactions.size()>0 && updateFrequency > 1) {
            updateFrequency = 0;

            if (STMainActivity.instance.iapIsReady) {
                if (transactions.get(0).finished) {
                    transactions.remove(0);
                }
                if (transactions.size() > 0 && !transactions.get(0).busy) transactions.get(0).execute(STMainActivity.instance);
            }
        }
    }

    public static void addNewTransationUI(final IAPTransaction transaction) {
        STMainActivity.onUiThread(new ActivityRunnable() {
            @Override
            public void run() {
                transactions.add(transaction);
            }
        });
    }

    public static void addNewTransationGL(final IAPTransaction transaction) {
        STMainActivity.onGlThread(new ActivityRunnable() {
            @Override
            public void run() {
                transactions.add(transaction);
            }
        });
    }

}
