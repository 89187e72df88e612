package com.evvitro.games.engine.core;

/**
 * Makes the objects of an ObjectPool whose element type has no public no-argument constructor.
 */
public abstract class ObjectPoolInstanciator<T> {
	public abstract T createNewInstance();
}
