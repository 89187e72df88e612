/*
 * Runnable that carries a typed payload, set by the constructor or by the chainable setPayload,
 * for subclasses to read in run.
 */
package com.evvitro.games.engine.ui;

public abstract class STRunnable<T> implements Runnable {
    public T payload;

    public STRunnable() {};
    public STRunnable(T payload) { this(); this.payload = payload; };
    public STRunnable<T> setPayload(T payload) { this.payload = payload; return this;};
    abstract public void run();


}
