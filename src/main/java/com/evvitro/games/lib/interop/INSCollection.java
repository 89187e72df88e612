/*
 * Collections of V that filter themselves with an NSPredicate, returning nothing.
 */
package com.evvitro.games.lib.interop;

public interface INSCollection<V> {
	void filterUsingPredicate(NSPredicate predicate);
}
