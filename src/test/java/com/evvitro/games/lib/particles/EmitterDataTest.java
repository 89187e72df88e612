package com.evvitro.games.lib.particles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.texture.FrameGroup;
import com.evvitro.games.lib.texture.Texture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An emitter record as the texture files hold it: each Particles enum is one byte, so the record
 * is 165 bytes and every field after an enum lands in place.
 */
@RunWith(RobolectricTestRunner.class)
public class EmitterDataTest {

	@Test
	public void enumsAreOneByteAndKeepTheFieldsAfterThemInPlace() {
		ByteBuffer b = ByteBuffer.allocate(200).order(ByteOrder.nativeOrder());
		b.put((byte) 1).put((byte) 0).put((byte) 0);        // owns, pregenerates, looping
		b.putFloat(2).putFloat(0).putFloat(0);              // lifeTime, fadeIn, fadeOut
		b.putFloat(0.1f).putFloat(0);                       // emissionRate
		b.putFloat(0).putFloat(0);                          // rate MPM, multiplier MPM
		b.put((byte) 4);                                    // emissionAreaType
		for (int i = 0; i < 6; i++) b.putFloat(1);          // area size, area offset, vector
		b.putFloat(5);                                      // emissionVectorSize
		b.putFloat(1).putFloat(1);                          // emissionSpread
		b.putInt(7);                                        // particleLayer
		b.putInt(-1);                                       // particleFrameGroup: none
		b.putFloat(1).putFloat(1).putFloat(0.5f).putFloat(0.25f); // tint a, r, g, b
		b.putInt(3);                                        // particleMultiplier
		b.putFloat(1).putFloat(0);                          // particleLifeTime
		b.putFloat(0.2f).put((byte) 1);                     // in time, in transition
		b.putFloat(0.3f).put((byte) 2);                     // out time, out transition
		b.put((byte) 2);                                    // particleMovementType
		for (int i = 0; i < 6; i++) b.putFloat(0);          // swing offset, swing speed, force vector
		b.putFloat(9).put((byte) 0).putFloat(100);          // force size, absolute, speed max
		b.putFloat(1).putFloat(0);                          // scale min, spread
		b.put((byte) 1).putFloat(2).putFloat(7.5f);         // rotation type, speed min, spread

		Texture texture = new Texture();
		texture.frameGroups = new NSMutableArray<FrameGroup>();
		IntRef offset = new IntRef(0);
		Emitter e = new Emitter().initFromData(new NSData(b.array()), offset, texture);

		assertEquals(165, offset.value);
		assertEquals(Particles.EmissionAreaType.atCircleArc, e.emissionAreaType);
		assertEquals(5f, e.emissionVectorSize, 0);
		assertEquals(7, e.particleLayer);
		assertNull(e.particleFrameGroup);
		assertEquals(0.25f, e.particleTint.blue, 0);
		assertEquals(3, e.particleMultiplier);
		assertEquals(Particles.ParticleTransitionType.ptScale, e.particleInTransitionType);
		assertEquals(0.3f, e.particleOutTime, 0);
		assertEquals(Particles.ParticleTransitionType.ptFadeScale, e.particleOutTransitionType);
		assertEquals(Particles.ParticleMovementType.pmImploding, e.particleMovementType);
		assertEquals(9f, e.particleForceVectorSize, 0);
		assertEquals(Particles.ParticleRotationType.prInDirection, e.particleRotationType);
		assertEquals(7.5f, e.particleRotationSpeedSpread, 0);
	}
}
