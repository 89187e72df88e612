/*
 * This is a fireball shot by a brick: a Box2D circle body with a trailing particle emitter that
 * flies until it hits something or its effectTime passes 3 seconds. A damaging hit sets effectTime
 * to 3. The next iterateByDelta that carries it past 3 strips the fixture, stops the body, swaps
 * the trail for two burst emitters and plays a sound, and the fireball reports done at 3.2. The
 * firing brick is kept so the fireball ignores it; postSaveToData writes it as an index into
 * levelInst.gameObjects, and postLoadFromData resolves it back.
 */
package com.mitavan.grakk.breckbriekir.game.core.projectile;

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
import com.mitavan.grakk.breckbriekir.game.core.brick.Brick;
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
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.particles.PositionedObject;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

import java.util.ArrayList;

public class CannonFireBall extends PositionedObject implements DamagingObject, ProjectileObject {
	
	/**
	 * This scratch list is shared by all instances, holding fixtures so they are destroyed after
	 * the body's fixture list has been walked.
	 */
	static ArrayList<Fixture> deadFixtures = new ArrayList<Fixture>();
	
	public LevelInst levelInst;
	/**
	 * This is the brick that fired the ball; collision() excludes it so the shot cannot damage its
	 * own source.
	 */
	public Brick brick;
	public Body body;
	/**
	 * This counts seconds since launch, starting at the field default of 0; 3 separates flight
	 * from the short burst that ends at 3.2.
	 */
	public float effectTime;
	public Frame frame;
	public EmitterInst emitterInst;
	public EmitterBundle emitterBundle;
	
	/**
	 * Inputs are in level units and are scaled by Core.worldScale for Box2D. The trail emitter
	 * gets this fireball as its sourceObject and a quarter of the launch velocity, so (0, -200)
	 * gives an emitter velocity of (0, -50).
	 */
	public CannonFireBall initForBrick(Brick aBrick, FloatPoint aPos, FloatPoint aVel, LevelInst aLevelInst) {
		levelInst = aLevelInst;
		brick = aBrick;
		frame = levelInst.scenes.texture.frameGroups.get(0).frames.get(1);
		emitterBundle = levelInst.scenes.texture.emitterBundles.get(0);
		emitterInst = levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(0), 0, Util.FloatPointZero(), false, true);
		emitterInst.sourceObject = this;
		emitterInst.velocity.set(aVel.x * 0.25f, aVel.y * 0.25f);
		BodyDef bodyDef = new BodyDef();
		bodyDef.type = BodyDef.BodyType.DynamicBody;
		bodyDef.position.set(aPos.x * Core.worldScale, aPos.y * Core.worldScale);
		bodyDef.gravityScale = 0;
		bodyDef.linearVelocity.set(aVel.x * Core.worldScale, aVel.y * Core.worldScale);
		body = levelInst.world.createBody(bodyDef);
		body.setUserData(this);
		CircleShape circleShape = new CircleShape();
		FixtureDef fixtureDef = new FixtureDef();
		circleShape.setRadius(0.099999994f);
		fixtureDef.shape = circleShape;
		fixtureDef.density = 1.0f;
		fixtureDef.restitution = 0.0f;
		fixtureDef.friction = 0;
		fixtureDef.filter.categoryBits = 16;
		// Box2D pairs fixtures only when each mask shares a bit with the other's category, so this
		// category-16 fixture meets only categories 1 and 2.
		fixtureDef.filter.maskBits = 3;
		body.createFixture(fixtureDef).setUserData(this);
		circleShape.dispose();
		return this;
	}
	
	/**
	 * The emitter must exist before loadFromData runs, because building a new body there also sets
	 * emitterInst.velocity from the loaded velocity.
	 */
	public CannonFireBall initFromData(NSData aData, IntRef aPos, LevelInst aLevelInst) {
		levelInst = aLevelInst;
		frame = levelInst.scenes.texture.frameGroups.get(0).frames.get(1);
		emitterBundle = levelInst.scenes.texture.emitterBundles.get(0);
		emitterInst = levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(0), 0, Util.FloatPointZero(), false, true);
		emitterInst.sourceObject = this;
		loadFromData(aData, aPos);
		return this;
	}
	
	public void destroy() {
		levelInst.particleSystem.removeEmitterInst(emitterInst);
		levelInst.world.destroyBody(body);
	}
	
	public boolean		isActive() { return true; }
	public boolean		isReactive() { return true; }
	public Core.DamageSource	damageSource() { return Core.DamageSource.dsBrick; }
	public Core.DamageType	damageType() { return Core.DamageType.dtFire; }
	public Vector2		worldPosition(Vector2 retValue) { return retValue.set(body.getPosition()); };
	
	public FloatPoint position(FloatPoint retValue) {
		Vector2 bodyPos = body.getPosition();
		return retValue.set(bodyPos.x / Core.worldScale, bodyPos.y / Core.worldScale);
	}
	
	public Core.SaveType saveType() { return Core.SaveType.stDynamic; }
	
	public Body getBody() { return body; }
	
	/**
	 * Damage is allowed against anything except the firing brick, and only while the fireball is
	 * still in flight.
	 */
	public boolean collision(DamagableObject aObject) { return aObject != brick && effectTime < 3; }
	
	public void applyWallCollisionAt(WorldManifold aWorldManifold) {
		effectTime = M.MAX(effectTime, 3.0f);
	}
	
	/**
	 * Only the first damaging contact counts: it returns 1 and sets effectTime to 3, so later
	 * contacts return 0.
	 */
	public int applyDamagableCollision(DamagableObject aObject, WorldManifold aWorldManifold) {
		if (effectTime < 3) {
			effectTime = 3;
			return 1;
		} else return 0;
	}
	
	public void applyBrickLinkCollision(BrickLink aBrickLink, WorldManifold aWorldManifold) {
		effectTime = M.MAX(effectTime, 3.0f);
	}
	
	public void remove() {
		effectTime = M.MAX(effectTime, 3.0f);
	}
	
	/**
	 * This returns true when the owner should remove the fireball. With a delta of 0.016, a hit at
	 * 1.5 sets effectTime to 3, and the next tick goes from 3 to 3.016 and tears down. True comes
	 * back once the value reaches 3.2, 12 ticks after that.
	 */
	public boolean iterateByDelta(float delta) {
		float prevEffectTime = effectTime;
		effectTime += delta;
		// This crossing test picks out the single tick that carries effectTime past 3, whether it
		// got there by elapsed time or by a hit setting it to 3.
		if ((prevEffectTime <= 3) && (effectTime > 3)) {
			deadFixtures.clear();
			for (Fixture f : body.getFixtureList()) {
				deadFixtures.add(f);
			}
			for (Fixture f : deadFixtures) {
				body.destroyFixture(f);
			}
			body.setLinearVelocity(Vector2.Zero);
			// The trail emitter is removed and its field cleared here; the two one-shot bursts
			// below take its place at the fireball's current position.
			levelInst.particleSystem.removeEmitterInst(emitterInst);
			emitterInst = null;
			levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(1), 0, position(P.FP.next()), true, true);
			levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(2), 0, position(P.FP.next()), true, true);
			levelInst.playSound("PaddleProjectile-Destroy");
		} else if (effectTime >= 3.2f) return true;
		return false;
	}
	
	private static GLKMatrix4 bindM = new GLKMatrix4();
	public void drawWithMatrix(GLKMatrix4 aMatrix) {
		// The frame spins by 3π radians per second of effectTime, which is 1.5 turns per second,
		// around the body's position in level units.
		levelInst.glUtil.bind2DMatrix(GLKit.GLKMatrix4RotateZSelf(GLUtil.GLKMatrix4Translate2(bindM, aMatrix, position(P.FP.next())), effectTime * M.PI * 3.0f));
		frame.draw();
	}
	
	public void drawEffectWithMatrix(GLKMatrix4 aMatrix) {
	}
	
	/**
	 * This either overwrites an existing body or builds one from the stream; in both cases
	 * effectTime is read after the body state, the order saveToData writes.
	 */
	public void loadFromData(NSData aData, IntRef aPos) {
		if (body != null) Box2DStreamer.loadBody(body, aData, aPos, true, false);
		else {
			BodyDef bodyDef = new BodyDef();
			bodyDef.type = BodyDef.BodyType.DynamicBody;
			bodyDef.gravityScale = 0;
			Box2DStreamer.loadBodyDef(bodyDef, aData, aPos, true, false);
			body = levelInst.world.createBody(bodyDef);
			body.setUserData(this);
			CircleShape circleShape = new CircleShape();
			FixtureDef fixtureDef = new FixtureDef();
			circleShape.setRadius(0.099999994f);
			fixtureDef.shape = circleShape;
			fixtureDef.density = 1.0f;
			fixtureDef.restitution = 0.0f;
			fixtureDef.friction = 0;
			fixtureDef.filter.categoryBits = 16;
			fixtureDef.filter.maskBits = 3;
			body.createFixture(fixtureDef).setUserData(this);
			circleShape.dispose();
			// The loaded velocity is in world units, so it is divided by Core.worldScale before
			// taking the same quarter used at launch.
			emitterInst.velocity.set(bodyDef.linearVelocity.x / Core.worldScale * 0.25f, bodyDef.linearVelocity.y / Core.worldScale * 0.25f);
		}
		effectTime = aData.getBytes(effectTime, aPos, F.sizeof(effectTime));
	}
	
	public void saveToData(NSMutableData aData) {
		Box2DStreamer.saveBody(body, aData, true, false);
		aData.appendBytes(effectTime, F.sizeof(effectTime));
	}
	
	/**
	 * This reads the index that postSaveToData wrote and turns it back into the firing brick
	 * through levelInst.gameObjects.
	 */
	public void postLoadFromData(NSData aData, IntRef aPos) {
		brick = (Brick)levelInst.gameObjects.objectAtIndexFromData(aData, aPos);
	}
	
	public void postSaveToData(NSMutableData aData) {
		levelInst.gameObjects.indexOfObjectToData(brick, aData);
	}
}
