/*
 * Base for all pools: each constructor adds the new pool to the static pools list, so
 * resetAllStats can zero every pool's used counter at once.
 */
package com.evvitro.games.engine.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class STPool {
	public static List<STPool> pools = new ArrayList<STPool>();
	public HashMap<String, IntRef> usedStacks = new HashMap<String, IntRef>();

	public int index = 0;
	/**
	 * Counts draws since the last resetStats, for subclasses whose next increments it.
	 */
	public int used = 0;
	public String name = "";
	public PoolInitiator initiator = null;

	public static void resetAllStats() {
		for (STPool p : pools) {
			p.resetStats();
		}
	}

	public STPool(String name) {
		this.name = name;
		pools.add(this);
	}

	public STPool(String name, PoolInitiator p) {
		this.name = name;
		initiator = p;
		pools.add(this);
	}

	public void resetStats() {
		used = 0;
	}
	
	@Override
	public String toString() {
		return name;
	}
}
