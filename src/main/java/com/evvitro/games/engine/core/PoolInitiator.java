package com.evvitro.games.engine.core;

/**
 * classe d'interface permettant de passer une fonction comme parametre
 */

public interface PoolInitiator {
	/**
	 * Builds the value for slot i; STPool only stores the initiator.
	 */
	public Object init(int i);
}
