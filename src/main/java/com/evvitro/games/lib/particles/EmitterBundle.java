/*
 * Builds a bundle's emitter list from binary data: the NSMutableArray constructor calls the
 * callback once per entry, and each entry is looked up in an already loaded emitter array.
 */
package com.evvitro.games.lib.particles;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;

/// Emitter bundle - an array of emitters to form a particle behavior
public class EmitterBundle {
	public NSArray<Emitter> emitters;
	
	public EmitterBundle initFromData(final NSData data, IntRef offset, final NSArray<Emitter> anEmitters) {
		emitters = new NSMutableArray<Emitter>(data, offset, new ExtendedRunnable<Emitter>() {
			@Override
			public Emitter callback(IntRef offset) {
				return anEmitters.objectAtIndexFromData(data, offset);
			}
		});
		return this;
	}
}
