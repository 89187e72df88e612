package com.evvitro.games.lib.interop;

/**
 * The stepping and saving that NSEnum implements, with getFirst for enum types that name their
 * first item.
 */
public interface INSEnum<T> {
	T getFirst();

	T add(NSEnum<T> e);

	T sub(NSEnum<T> e);

	T add(int v);

	T sub(int v);

	T get(int value);

	void saveToData(NSMutableData data);
}
