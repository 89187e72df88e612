/*
 * Models one lightning bolt: an origin, a target, the length and angle between them, a size index,
 * a set of randomly chosen beam variations and a lifetime. Both setOrigin forms keep origin,
 * target, length and angle consistent. iterateByDelta moves the origin with an attached object,
 * counts the lifetime down and re-picks the beam variations whenever the lifetime crosses a tenth.
 * Beam drawing is handed to the shared LightningVertexData, while the glow and sparkle frames are
 * placed here with the same translate-rotate matrix chain. saveToData and loadFromData write and
 * read the fields in one fixed order.
 */
package com.evvitro.games.lib.vertexanim;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.particles.PositionedObject;
import com.evvitro.games.lib.util.FloatPoint;

public class Lightning {

	/**
	 * Scratch matrix shared by all instances; each draw call overwrites it before binding.
	 */
	private static GLKMatrix4 bindM = new GLKMatrix4();
	
	public FloatPoint origin;
	public FloatPoint target;
	public float length;
	public float angle;
	/**
	 * Index into the vertex data's size parameters; passing -1 to setOrigin picks the size whose
	 * length is nearest.
	 */
	public int size;
	public LightningVertexData lightningVertexData;
	public int beamCount;
	/**
	 * One variation index per beam, each redrawn by resetBeamIndices.
	 */
	public int[] beamIndices;
	/**
	 * Positive counts down and stops at 0; negative means unlimited and keeps falling; 0 means
	 * finished.
	 */
	public float timeLeft;
	public boolean sparkleAtOrigin;
	public boolean sparkleAtTarget;
	
	PositionedObject originObject;
	PositionedObject targetObject;

	public Lightning(int aBeamCount, float time, LightningVertexData aLightningVertexData) {
		super();
		
		origin = new FloatPoint();
		target = new FloatPoint();
		originObject = null;
		targetObject = null;
		
		lightningVertexData = aLightningVertexData;
		beamCount = aBeamCount;
		beamIndices = new int[beamCount];
		resetBeamIndices();
		// Non-positive time becomes -1, so 0 gives an unlimited bolt, not an already finished one.
		timeLeft = time > 0.0f ? time : -1.0f;
		
	}
	
	public Lightning(NSData data, IntRef index, LightningVertexData aLightningVertexData) {
		super();
		
		origin = new FloatPoint();
		target = new FloatPoint();
		originObject = null;
		targetObject = null;

		lightningVertexData = aLightningVertexData;
		loadFromData(data, index);
	}
	
	public Lightning(int aBeamCount, float time, boolean aSparkleAtOrigin, boolean aSparkleAtTarget, LightningVertexData aLightningVertexData) {
		this(aBeamCount, time, aLightningVertexData);
		this.sparkleAtOrigin = aSparkleAtOrigin;
		this.sparkleAtTarget = aSparkleAtTarget;
	}
	
	public Lightning(FloatPoint anOrigin, float aLength, float anAngle, int aSize, int aBeamCount, float time, LightningVertexData aLightningVertexData) {
		this(aBeamCount, time, aLightningVertexData);
		
		setOrigin(anOrigin, aLength, anAngle, aSize);
	}
	
	public Lightning(FloatPoint anOrigin, float aLength, float anAngle, int aSize, int aBeamCount, float time, boolean aSparkleAtOrigin, boolean aSparkleAtTarget, LightningVertexData aLightningVertexData) {
		this(aBeamCount, time, aSparkleAtOrigin, aSparkleAtTarget, aLightningVertexData);
		
		setOrigin(anOrigin, aLength, anAngle, aSize);
	}

	public Lightning(FloatPoint anOrigin, FloatPoint aTarget, int aSize, int aBeamCount, float time, LightningVertexData aLightningVertexData) {
		this(aBeamCount, time, aLightningVertexData);
		
		setOrigin(anOrigin, aTarget, aSize);
	}

	public Lightning(FloatPoint anOrigin, FloatPoint aTarget, int aSize, int aBeamCount, float time, boolean aSparkleAtOrigin, boolean aSparkleAtTarget, LightningVertexData aLightningVertexData) {
		this(aBeamCount, time, aSparkleAtOrigin, aSparkleAtTarget, aLightningVertexData);
		
		setOrigin(anOrigin, aTarget, aSize);
	}

	public Lightning(PositionedObject anOrigin, FloatPoint aTarget, int aSize, int aBeamCount, float time, boolean aSparkleAtOrigin, boolean aSparkleAtTarget, LightningVertexData aLightningVertexData) {
		this(aBeamCount, time, aSparkleAtOrigin, aSparkleAtTarget, aLightningVertexData);
		
		originObject = anOrigin;
		// The origin then follows this object on every iterateByDelta, while the target stays
		// fixed.
		setOrigin(originObject.position(P.FP.next()), aTarget, aSize);
	}
	
	
	public void setOrigin(FloatPoint anOrigin, float aLength, float anAngle, int aSize) {
		// Keeps the caller's point itself, not a copy. Angle 0 points toward negative y: origin
		// (0,0), length 10 and angle 0 give target (0,-10); angle pi/2 gives (10,0).
		origin = anOrigin;	
		target.set(anOrigin.x + M.sinf(anAngle)*aLength, anOrigin.y - M.cosf(anAngle)*aLength);
		length = aLength;
		angle = anAngle;
		size = (aSize==-1) ? lightningVertexData.getSizeForLength(length) : aSize;
	}

	public void setOrigin(FloatPoint anOrigin, FloatPoint aTarget, int aSize) {
		FloatPoint diff = P.FP.next(aTarget.x-anOrigin.x, aTarget.y-anOrigin.y);
		origin.set(anOrigin);
		target.set(aTarget);
		length = M.hypotf(diff.x, diff.y);
		// Inverse of the polar form above: origin (0,0) and target (3,-4) give length 5 and angle
		// atan2(3,4), about 0.64.
		angle = M.atan2f(diff.x, -diff.y);
		size = (aSize==-1) ? lightningVertexData.getSizeForLength(length) : aSize;
	}

	public void resetBeamIndices() {
		for (int i=0; i<beamCount; i++){
			beamIndices[i] = lightningVertexData.getRandomVariation();
		}
	}
	
	public void iterateByDelta(float delta) {
		if (originObject != null) {
			// Passes the stored size, so the size chosen at setup is kept rather than re-derived
			// from the new length.
			this.setOrigin(originObject.position(P.FP.next()), target, size);
		}
		float prevTimeLeft = timeLeft;
		if (timeLeft > 0.0f) {
			timeLeft = M.MAX(timeLeft - delta, 0.0f);
		} else if (timeLeft < 0.0f) {
			timeLeft -= delta;
		}
		// Re-picks beams when the tenths digit changes: 0.35 to 0.28 rerolls, 0.35 to 0.31 does
		// not.
		if (M.truncf(prevTimeLeft*10.0f) != M.truncf(timeLeft*10.0f)) {
			resetBeamIndices();
		}
		
	}

	public void finish() {
		// At 0 neither branch changes timeLeft, so the bolt stays finished and its beams stop
		// changing.
		timeLeft = 0.0f;
	}

	public void drawLightningGlowWithMatrix(GLKMatrix4 matrix) {
		if (lightningVertexData.glowFrame != null) {
			// Glow height spans the bolt length and its width is glowWidth of it: length 100,
			// glowWidth 0.2 and a 32x64 frame give scales 0.625 and 1.5625.
			GLUtil.sharedUtil().bind2DMatrix(
				GLKit.GLKMatrix4ScaleSelf(
					GLKit.GLKMatrix4RotateZSelf(
						GLUtil.GLKMatrix4Translate2(bindM, matrix, origin),
						angle
					),
					length * lightningVertexData.glowWidth / lightningVertexData.glowFrame.rect.size.width,
					length / lightningVertexData.glowFrame.rect.size.height, 
					1.0f
				)
			);
			lightningVertexData.glowFrame.draw();
		}
	}
	
	public void drawLightningBeamsWithMatrix(GLKMatrix4 matrix) {
		lightningVertexData.drawLightningBeams(this, matrix);
	}
	
	public void drawLightningSparklesWithMatrix(GLKMatrix4 matrix) {
		if (lightningVertexData.sparkleFrame != null) {
			// Sparkles are only translated, never rotated or scaled.
			if (sparkleAtOrigin) {
				GLUtil.sharedUtil().bind2DMatrix(
					GLUtil.GLKMatrix4Translate2(bindM, matrix, origin)
				);
				lightningVertexData.sparkleFrame.draw();
			}
			
			if (sparkleAtTarget) {
				GLUtil.sharedUtil().bind2DMatrix(
					GLUtil.GLKMatrix4Translate2(bindM, matrix, target)
				);
				lightningVertexData.sparkleFrame.draw();
			}
		}
	}

	public void loadFromData(NSData data, IntRef index) {
		origin = FloatPoint.fromData(data, index);
		target = FloatPoint.fromData(data, index);
		length = data.getFloat(index);
		angle = data.getFloat(index);
		size = data.getInt(index);
		beamCount = data.getInt(index);
		// Array length comes from the stored count, and originObject is never stored, so a loaded
		// bolt no longer follows an object.
		beamIndices = new int[beamCount];
		data.getBytes(beamIndices, index);
		sparkleAtOrigin = data.getBoolAtIndex(index);
		sparkleAtTarget = data.getBoolAtIndex(index);
		timeLeft = data.getFloat(index);
	}
	
	public void saveToData(NSMutableData data) {
		// Field order must match loadFromData exactly.
		origin.saveToData(data);
		target.saveToData(data);
		data.appendBytes(length);
		data.appendBytes(angle);
		data.appendBytes(size);
		data.appendBytes(beamCount);
		data.appendBytes(beamIndices);
		data.appendBytes(sparkleAtOrigin);
		data.appendBytes(sparkleAtTarget);
		data.appendBytes(timeLeft);
	}
	
}
