/*
 * Base for one queued purchase step. Subclasses implement operation, and execute marks the
 * transaction busy and runs operation on the UI thread. Operation is expected to call finish so
 * that IAPManager removes it from the queue.
 */
package com.evvitro.games.engine.iap;

import com.evvitro.games.engine.app.ActivityRunnable;
import com.evvitro.games.engine.app.STMainActivity;
import com.evvitro.games.engine.debug.D;

public abstract class IAPTransaction {
    public boolean removeSuccessOnly = false;
    public boolean finished = false;
    public boolean busy = false;
    public String name = null;

    public abstract void operation(STMainActivity activity, IAPTransaction self);
    public IAPTransaction(String name) {
        this.name = name;
    }

    public IAPTransaction execute(STMainActivity activity) {
        busy = true;
        final IAPTransaction self = this;
        STMainActivity.onUiThread(new ActivityRunnable() {
            @Override
            public void run() {
                // If operation throws, the exception is only logged. Busy stays true and finished
                // stays false unless finish was already called.
                try {
                    operation(this.activity, self);
                } catch (Exception e) {
                    D.error(e);
                }
            }
        });
        return this;
    }

    @Override
    public String toString() {
        return (name!=null)?name:super.toString();
    }

    public void finish() {
        finished = true;
    }

}
