/*
 * Animates one explosion as a ring that grows and fades while iteration moves from 0 to 1 over
 * time, in the units of delta. iterateByDelta derives radius and alpha from iteration.
 * drawWithMatrix binds that alpha and hands the explosion to its ExplosionVertexData. The whole
 * state can be saved and restored in a fixed field order.
 */
package com.evvitro.games.lib.vertexanim;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

public class Explosion {
	
	public Explosion (float aFullRadius, float aTime, ExplosionVertexData anExplosionVertexData) {
		// Constructors without an origin leave it null, and drawing and saving both use it, so
		// setOrigin must be called first.
		this(aFullRadius, aTime, aTime, anExplosionVertexData);
	}
	
	public Explosion (float aFullRadius, float aTime, float timeLeft, ExplosionVertexData anExplosionVertexData) {
		explosionVertexData = anExplosionVertexData;
		fullRadius = aFullRadius;
		time = aTime;
		// timeLeft lets an explosion start part-way through: time 2 and timeLeft 0.5 give 0.75
		// before Util.ensureRange. iterateByDelta(0) then fills in radius and alpha without
		// advancing.
		iteration = Util.ensureRange(1.0f - timeLeft / time, 0.0f, 1.0f);
		iterateByDelta(0.0f);
	}
	
	public Explosion (FloatPoint anOrigin, float aFullRadius, float aTime, ExplosionVertexData anExplosionVertexData) {
		this(aFullRadius, aTime, aTime, anExplosionVertexData);
		setOrigin(anOrigin);
	}
	
	public Explosion (FloatPoint anOrigin, float aFullRadius, float aTime, float timeLeft, ExplosionVertexData anExplosionVertexData) {
		this(aFullRadius, aTime, timeLeft, anExplosionVertexData);
		setOrigin(anOrigin);
	}
	
	public Explosion (NSData data, IntRef index, ExplosionVertexData anExplosionVertexData) {
		explosionVertexData = anExplosionVertexData;
		loadFromData(data, index);
	}

	// Position of origin.
	public FloatPoint origin;
	// Vertex data to draw explosions.
	public ExplosionVertexData explosionVertexData;
	// Final radius of explosion.
	public float fullRadius;
	// Time for whole explosion animation (moment of exploding to vanishing).
	public float time;
	// Current iteration through explosion animation.
	public float iteration;
	// Current radius of explosion.
	public float radius;
	// Current alpha of explosion.
	public float alpha;
	
	/** Sets the origin point of the explosion.
	 */
	public void setOrigin(FloatPoint anOrigin){
		origin = anOrigin;
	}	
	
	/** Iterates by given fraction of time.
	 *
	 * @param delta elapsed time
	 */
	public void iterateByDelta(float delta) {
		// Adds the fraction of time elapsed, e.g. delta 0.5 with time 2 adds 0.25. Alpha is 1
		// minus iteration squared, so iteration 0.5 gives 0.75 and iteration 1 gives 0.
		iteration = M.MIN(iteration + (delta / time), 1.0f);
		radius = fullRadius * M.sqrtf(iteration);
		alpha = 1.0f -  iteration * iteration;
		return;
	}
	
	/** Instantly finishes explosion
	 */
	public void finish() {
		iteration = 1.0f;
		radius = fullRadius;
		alpha = 0.0f;
		return;
	}

	public void drawWithMatrix(GLKMatrix4 matrix) {
		// At the end of the animation alpha is 0, so a finished explosion draws nothing.
		if ((radius > 0) && (alpha > 0)) {
			GLUtil.sharedUtil().bindFloatColorAlpha(alpha);
			explosionVertexData.drawExplosion(this, matrix);
		}
	}
	
	/**
	 * explosionVertexData is not part of the stored data and must be supplied by the constructor
	 * that calls this method.
	 */
	public void loadFromData(NSData data, IntRef index) {
		origin = FloatPoint.fromData(data, index);
		fullRadius = data.getFloat(index);
		time = data.getFloat(index);
		iteration = data.getFloat(index);
		radius = data.getFloat(index);
		alpha = data.getFloat(index);
	}
	
	public void saveToData(NSMutableData data) {
		origin.saveToData(data);
		data.appendBytes(fullRadius);
		data.appendBytes(time);
		data.appendBytes(iteration);
		data.appendBytes(radius);
		data.appendBytes(alpha);
	}
}
