/*
 * This is a short-lived energy projectile backed by a Box2D circle body, pushed by a small
 * constant downward force, that ends after 2 seconds or on its first collision. effectTime carries
 * the whole lifecycle: it counts up from 0 while the projectile is live, and collisions set it to
 * the -0.001 sentinel. iterateByDelta then strips the fixture, emits a burst and a sound, and
 * counts down to -0.125 before reporting done. Drawing spins and scales the frame from the same
 * value, and the save and load methods store the body plus effectTime, so a dying projectile
 * reloads without a fixture.
 */
package com.mitavan.grakk.breckbriekir.game.core.projectile;

import android.opengl.GLES20;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.WorldManifold;
import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.mitavan.grakk.breckbriekir.game.core.DamagableObject;
import com.mitavan.grakk.breckbriekir.game.core.DamagingObject;
import com.mitavan.grakk.breckbriekir.game.core.LevelInst;
import com.mitavan.grakk.breckbriekir.game.core.brick.BrickLink;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.box2dex.Box2DStreamer;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.particles.EmitterBundle;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

import java.util.ArrayList;

public class BallOverloadProjectile implements DamagingObject, ProjectileObject {
	
	/**
	 * This scratch list is shared by all instances and cleared before each use. Fixtures are
	 * copied here first so they are not destroyed while walking the body's own fixture list.
	 */
	static ArrayList<Fixture> deadFixtures = new ArrayList<Fixture>();
	
	public LevelInst levelInst;
	public Body body;
	public Frame frame;
	public EmitterBundle emitterBundle;
	/**
	 * This counts seconds alive while it is at or above 0; negative values mark the dying fade,
	 * and -0.001 is the exact entry value that triggers teardown.
	 */
	public float effectTime;
	
	/**
	 * Position and velocity arrive in level units and are multiplied by Core.worldScale for the
	 * physics world; the random start angle feeds the draw rotation.
	 */
	public BallOverloadProjectile initAt(FloatPoint aPos, FloatPoint aVel, LevelInst aLevelInst) {
		levelInst = aLevelInst;
		frame = levelInst.gameTexture.frameGroups.get(0).frames.get(0); 
		emitterBundle = levelInst.gameTexture.emitterBundles.get(5);
		BodyDef bodyDef = new BodyDef();
		bodyDef.type = BodyDef.BodyType.DynamicBody;
		bodyDef.position.set(aPos.x * Core.worldScale, aPos.y * Core.worldScale);
		bodyDef.angle = Util.randomFloat() * M.PI2;
		// Gravity is off here; the downward drift comes from the force applied on each live tick
		// in iterateByDelta.
		bodyDef.gravityScale = 0;
		bodyDef.linearVelocity.set(new Vector2(aVel.x * Core.worldScale, aVel.y * Core.worldScale));
		body = levelInst.world.createBody(bodyDef);
		body.setUserData(this);
		CircleShape circleShape = new CircleShape();
		FixtureDef fixtureDef = new FixtureDef();
		circleShape.setRadius(0.11f);
		fixtureDef.shape = circleShape;
		fixtureDef.density = 1.0f;
		fixtureDef.restitution = 0.0f;
		fixtureDef.friction = 0;
		// Box2D pairs two fixtures only when each one's mask shares a bit with the other's
		// category, so this category-16 fixture meets only fixtures in categories 1 or 2.
		fixtureDef.filter.categoryBits = 16;
		fixtureDef.filter.maskBits = 3;
		body.createFixture(fixtureDef).setUserData(this);
		// Box2D copies the shape into the fixture, so the native CircleShape can be freed right
		// after createFixture.
		circleShape.dispose();
		effectTime = 0;
		return this;
	}
	
	/**
	 * Unlike initAt, the body and effectTime come from the saved stream; levelInst must be set
	 * first because loadFromData creates the body in levelInst.world.
	 */
	public BallOverloadProjectile initFromData(NSData aData, IntRef aPos, LevelInst aLevelInst) {
		levelInst = aLevelInst;
		frame = levelInst.gameTexture.frameGroups.get(0).frames.get(0);
		emitterBundle = levelInst.gameTexture.emitterBundles.get(5);
		loadFromData(aData, aPos);
		return this;
	}
	
	public void destroy() {
		levelInst.world.destroyBody(body);
		body = null;
	}
	
	public boolean		isActive() { return true; }
	public boolean		isReactive() { return false; }
	public Core.DamageSource	damageSource() { return Core.DamageSource.dsBallEffect; }
	public Core.DamageType	damageType() { return Core.DamageType.dtOverloadEnergy; }
	public Vector2		worldPosition(Vector2 retValue) { return retValue.set(body.getPosition()); };
	
	public FloatPoint position(FloatPoint retValue) {
		Vector2 bodyPos = body.getPosition();
		return retValue.set(bodyPos.x / Core.worldScale, bodyPos.y / Core.worldScale);
	}
	
	public Core.SaveType saveType() { return Core.SaveType.stDynamic; }
	
	public Body getBody() { return body; }
	
	/**
	 * Hits are honored only while the projectile is live, so a projectile already in its fade
	 * cannot deal damage again.
	 */
	public boolean collision(DamagableObject aObject) { return effectTime >= 0; }
	
	public void applyWallCollisionAt(WorldManifold aWorldManifold) {
		effectTime = -0.001f;
	}
	
	/**
	 * The first damaging contact returns 1 and switches to the dying sentinel, so any later
	 * contact, even in the same step, returns 0.
	 */
	public int applyDamagableCollision(DamagableObject aObject, WorldManifold aWorldManifold) {
		if (effectTime >= 0) {
			effectTime = -0.001f;
			return 1;
		} else return 0;
	}
	
	public void applyBrickLinkCollision(BrickLink aBrickLink, WorldManifold aWorldManifold) {
		effectTime = -0.001f;
	}
	
	public void remove() {
		effectTime = M.MIN(effectTime, -0.001f);
	}
	
	/**
	 * This returns true when the owner should remove the projectile. With a delta of 0.016, a live
	 * projectile reaches 2 after about 125 ticks. A dying one tears down on the tick that sees
	 * -0.001, then drops by delta per tick until it is at or below -0.125, which takes 8 ticks at
	 * 0.016.
	 */
	public boolean iterateByDelta(float delta) {
		if (effectTime >= 0) {
			// The force is applied at the body's centre, so it accelerates the projectile downward
			// without adding spin.
			body.applyForce(P.V2.next(0, -0.29999998f), body.getPosition(), true);
			effectTime += delta;
			if (effectTime >= 2) return true;
		} else {
			// The exact compare matches the -0.001f literal that the collision handlers assign.
			// Subtracting a positive delta below moves the value off it, so teardown runs once.
			if (effectTime == -0.001f) {
				deadFixtures.clear();
				for (Fixture f : body.getFixtureList()) {
					deadFixtures.add(f);
				}
				for (Fixture f : deadFixtures) {
					body.destroyFixture(f);
				}
				// With its fixtures gone the body stops colliding; zeroing its velocity keeps the
				// fade effect at the point of impact.
				body.setLinearVelocity(Vector2.Zero);
				levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(1), 0, position(P.FP.next()), true, true);
				levelInst.playSound("BallOverloadProjectile-Destroy");
			}
			effectTime -= delta;
			if (effectTime <= -0.125f) return true;
		}		
		return false;
	}
	
	
	private static GLKMatrix4 bindM = new GLKMatrix4();
	public void drawWithMatrix(GLKMatrix4 aMatrix) {
	}
	
	/**
	 * Additive blending lets the glow brighten whatever is behind it; the ONE, ONE_MINUS_SRC_ALPHA
	 * blend is put back after the frame is drawn.
	 */
	public void drawEffectWithMatrix(GLKMatrix4 aMatrix) {
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
			// The scale argument 1 - effectTime / -0.125 falls from 1 at 0 to 0.5 at -0.0625 and 0
			// at -0.125, shrinking the glow over the fade. The rotation adds 12π radians per unit
			// of effectTime to the body angle, so it reverses while effectTime counts down.
			levelInst.glUtil.bind2DMatrix(GLUtil.GLKMatrix4Scale2Self(GLKit.GLKMatrix4RotateZSelf(GLUtil.GLKMatrix4Translate2(bindM, aMatrix, position(P.FP.next())), body.getAngle() + effectTime * M.PI * 12.0f), M.MIN(1.0f - effectTime / -0.125f, 1.0f)));
			frame.draw();
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	}
	
	/**
	 * With an existing body, the saved state is written over it in place; otherwise a new body is
	 * built from the stream. In both cases the order, body then effectTime, must match saveToData.
	 */
	public void loadFromData(NSData aData, IntRef aPos) {
		if (body != null) {
			Box2DStreamer.loadBody(body, aData, aPos, true, false);
			effectTime = aData.getBytes(effectTime, aPos, F.sizeof(effectTime));
		} else {
			BodyDef bodyDef = new BodyDef();
			bodyDef.type = BodyDef.BodyType.DynamicBody;
			bodyDef.gravityScale = 0;
			Box2DStreamer.loadBodyDef(bodyDef, aData, aPos, true, false);
			body = levelInst.world.createBody(bodyDef);
			body.setUserData(this);
			effectTime = aData.getBytes(effectTime, aPos, F.sizeof(effectTime));
			// A projectile saved mid-fade comes back without a fixture, which matches the state
			// that teardown in iterateByDelta leaves behind.
			if (effectTime >= 0) {
				CircleShape circleShape = new CircleShape();
				FixtureDef fixtureDef = new FixtureDef();
				circleShape.setRadius(0.11f);
				fixtureDef.shape = circleShape;
				fixtureDef.density = 1.0f;
				fixtureDef.restitution = 0.0f;
				fixtureDef.friction = 0;
				fixtureDef.filter.categoryBits = 16;
				fixtureDef.filter.maskBits = 3;
				body.createFixture(fixtureDef).setUserData(this);
				circleShape.dispose();
			}
		}
	}
	
	public void saveToData(NSMutableData aData) {
		Box2DStreamer.saveBody(body, aData, true, false);
		aData.appendBytes(effectTime, F.sizeof(effectTime));
	}
	
	public void postSaveToData(NSMutableData aData) {
	}
}
