/*
 * Fixed ring of reusable objects stored in the caller's array, filled at construction either
 * through the element type's public no-argument constructor or a supplied instanciator; next
 * returns them in turn and counts each call in used.
 */
package com.evvitro.games.engine.core;

import com.evvitro.games.engine.debug.D;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class ObjectPool<T> extends STPool {
	public T[] pool;

	public ObjectPool(T[] p, String name) {
		super(name);
		pool = p;
		index = 0;
		try {
			// getConstructor finds only a public no-argument constructor; if it is missing the
			// error is reported and the slots are left as they were.
			Constructor<T> c = (Constructor<T>) p.getClass().getComponentType().getConstructor();
			for (int i = 0; i < pool.length; i++) {
				pool[i] = c.newInstance();
			}
		} catch (NoSuchMethodException e) {
			D.error(e);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	public ObjectPool(T[] p, String name, ObjectPoolInstanciator<T> init) {
		super(name);
		pool = p;
		index = 0;
		for (int i = 0; i < pool.length; i++) {
			pool[i] = init.createNewInstance();
		}
	}

	public T next() {
		used++;
		index = (index + 1) % pool.length;
		return pool[index];
	}
}
