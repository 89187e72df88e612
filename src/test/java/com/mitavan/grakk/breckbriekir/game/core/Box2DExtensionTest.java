/*
 * Runs LevelInst's shape queries and its preSolve on a real gdx World with no gravity and a
 * contact listener that forwards only preSolve. Paddles are static square bodies added to the
 * level's game objects, and the ball is built as the game builds one. Each test makes a new world
 * and disposes of it afterwards. Contact.setPerfectlyElastic clears the restitution velocity
 * threshold for all worlds, so setUp restores the default before every test.
 */
package com.mitavan.grakk.breckbriekir.game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.Transform;
import com.badlogic.gdx.physics.box2d.World;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.mitavan.grakk.breckbriekir.game.core.ball.Ball;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Box2D extension (Distance, Collision, Contact.setPerfectlyElastic, Manifold.setLocalNormal)
 * through LevelInst's queries and preSolve on a real World. The level is a bare LevelInst holding
 * the world, paddles as its game objects and a ball, since a whole level needs the whole game.
 */
@RunWith(RobolectricTestRunner.class)
public class Box2DExtensionTest {
	World world;
	LevelInst levelInst;

	@Before
	public void setUp() {
		// gdx's default: approaches slower than 1 unit/s get no restitution.
		World.setVelocityThreshold(1.0f);
		// Zero gravity and sleeping allowed; the ball is also given gravity scale 0.
		world = new World(new Vector2(), true);
		levelInst = new LevelInst();
		levelInst.world = world;
		levelInst.gameObjects = new NSMutableArray<GameObject>(10);
		// preSolve is the only game code called during a step, so bounce direction and speed come
		// from LevelInst.preSolve and the fixtures.
		world.setContactListener(new ContactListener() {
			public void beginContact(Contact contact) {}
			public void endContact(Contact contact) {}
			public void preSolve(Contact contact, Manifold oldManifold) { levelInst.preSolve(contact, oldManifold); }
			public void postSolve(Contact contact, ContactImpulse impulse) {}
		});
	}

	@After
	public void tearDown() {
		// Frees the native world; a fresh one is made for each test.
		world.dispose();
	}

	/**
	 * Body and fixture user data are set separately because the code under test reads them
	 * separately; the shape can be disposed of after createFixture because Box2D copies the shape
	 * into the fixture.
	 */
	Body box(BodyDef.BodyType type, float x, float y, float halfWidth, float halfHeight, float restitution, float friction, Object userData, Object fixtureData) {
		BodyDef bodyDef = new BodyDef();
		bodyDef.type = type;
		bodyDef.position.set(x, y);
		Body body = world.createBody(bodyDef);
		PolygonShape shape = new PolygonShape();
		shape.setAsBox(halfWidth, halfHeight);
		FixtureDef fixtureDef = new FixtureDef();
		fixtureDef.shape = shape;
		fixtureDef.restitution = restitution;
		fixtureDef.friction = friction;
		body.createFixture(fixtureDef).setUserData(fixtureData);
		body.setUserData(userData);
		shape.dispose();
		return body;
	}

	Paddle paddleObjectAt(float x, float y, float halfSize) {
		Paddle paddle = new Paddle();
		// Static, restitution 0 and friction 1; the body's user data is the paddle and its fixture
		// has no user data.
		paddle.body = box(BodyDef.BodyType.StaticBody, x, y, halfSize, halfSize, 0, 1, paddle, null);
		levelInst.gameObjects.addObject(paddle);
		return paddle;
	}

	/** A ball as Ball.initAt makes it: radius 0.15, full restitution, no friction, no gravity. */
	Ball ballAt(float x, float y, float vx, float vy) {
		Ball ball = new Ball();
		ball.levelInst = levelInst;
		ball.ballState = Core.BallState.bsInPlay;
		BodyDef bodyDef = new BodyDef();
		bodyDef.type = BodyDef.BodyType.DynamicBody;
		bodyDef.position.set(x, y);
		bodyDef.gravityScale = 0;
		ball.body = world.createBody(bodyDef);
		ball.body.setUserData(ball);
		CircleShape shape = new CircleShape();
		shape.setRadius(0.14999999f);
		FixtureDef fixtureDef = new FixtureDef();
		fixtureDef.shape = shape;
		fixtureDef.density = 1.0f;
		fixtureDef.restitution = 1.0f;
		fixtureDef.friction = 0.0f;
		ball.body.createFixture(fixtureDef).setUserData(ball);
		shape.dispose();
		ball.body.setLinearVelocity(vx, vy);
		return ball;
	}

	@Test
	public void distanceQueryReturnsObjectsWithinRadiusNearestFirst() {
		// The near paddle's centre is 1.5 from the origin and the far one's is 3.0; the third, at
		// 5.0, lies beyond the 3.0 radius.
		Paddle far = paddleObjectAt(3.0f, 0.0f, 0.5f);
		Paddle near = paddleObjectAt(0.0f, 1.5f, 0.5f);
		paddleObjectAt(5.0f, 0.0f, 0.5f);
		CircleShape circle = new CircleShape();
		circle.setRadius(0.2f);
		// Polygons carry a small skin radius, and the distance query includes it.
		float skin = ((PolygonShape) near.body.getFixtureList().get(0).getShape()).getRadius();

		NSMutableArray<GameObjectDistanceWrapper> result = levelInst.getGameObjectsOfClass(Paddle.class, circle, new Transform(new Vector2(0, 0), 0), 3.0f, null);

		assertEquals(2, result.count());
		assertTrue(result.get(0).object == near && result.get(1).object == far);
		// Centre distance minus the half-size minus the circle's radius minus the skin: 1.5 - 0.5
		// - 0.2 = 0.8 less skin here, and 2.3 less skin for the far paddle; the third gives 4.3,
		// so it is excluded.
		assertEquals(1.5f - 0.5f - 0.2f - skin, result.get(0).distance, 1e-4f);
		assertEquals(3.0f - 0.5f - 0.2f - skin, result.get(1).distance, 1e-4f);
	}

	@Test
	public void overlapQueryFindsExactlyTheOverlappingObjects() {
		Paddle inside = paddleObjectAt(0.6f, 0.0f, 0.1f);
		// Inside the rotated square's bounding box but clear of the square itself.
		paddleObjectAt(0.55f, 0.55f, 0.1f);
		// This paddle lies well outside the square, so it tests the ordinary miss.
		paddleObjectAt(3.0f, 0.0f, 0.1f);
		PolygonShape square = new PolygonShape();
		square.setAsBox(0.5f, 0.5f);

		// Rotated by 45°, the square holds the points where |x| + |y| ≤ 0.707. The paddle at (0.6,
		// 0) reaches x 0.5, so it overlaps. The nearest corner of the one at (0.55, 0.55) is
		// (0.45, 0.45), and 0.9 > 0.707, so it is missed.
		NSMutableArray<GameObject> result = levelInst.getGameObjectsOfClass(Paddle.class, square, new Transform(new Vector2(0, 0), 0.25f * (float) Math.PI), null);

		assertEquals(1, result.count());
		assertTrue(result.get(0) == inside);
	}

	@Test
	public void ballLeavesThePaddleArcAlongTheCorrectedNormal() {
		// y grows downward: the paddle's arc centre lies 1.311 below its body, the ball comes down
		// onto its top right of the flat middle.
		Paddle paddle = new Paddle();
		paddle.extensionSize = 100;
		paddle.extensionAngle = 0.5f;
		// A 2 by 0.1 box centred at (2.7, 8), so its top face is at y 7.95; the fixture's user
		// data is a PaddleFixture built with side 1.
		paddle.body = box(BodyDef.BodyType.StaticBody, 2.7f, 8.0f, 1.0f, 0.05f, 0, 1, paddle, new PaddleFixture().initWithSide(1));
		levelInst.paddle = paddle;
		// The ball starts 0.6 right of the paddle centre, falling at 4.05. Its bottom at 7.65 is
		// 0.3 above the face, so it reaches it after about 0.074 s, well within the 30 steps of
		// 0.5 s.
		Ball ball = ballAt(3.3f, 7.5f, 0.0f, 4.05f);

		for (int i = 0; i < 30; i++)
			world.step(1 / 60f, 8, 3);

		// Arc centre (2.95, 9.311); at contact the ball centre is about (3.3, 7.8).
		Vector2 normal = new Vector2(3.3f - 2.95f, 7.8f - 9.311f).nor();
		Vector2 in = new Vector2(0.0f, 4.05f);
		// Reflects the incoming velocity about the arc normal: v - 2(v·n)n.
		Vector2 expected = in.cpy().sub(normal.cpy().scl(2 * in.dot(normal)));
		Vector2 velocity = ball.body.getLinearVelocity();
		// Restitution 1 and friction 0 must leave the speed at 4.05.
		assertEquals(4.05f, velocity.len(), 1e-3f);
		// The outgoing direction must match the reflection about the arc normal to within 1.5
		// degrees.
		assertEquals(expected.angleDeg(), velocity.angleDeg(), 1.5f);
	}

	@Test
	public void ballKeepsItsSpeedThroughWallBounces() {
		// The game's walls: kinematic, no restitution, friction 1, around a 5.4 x 9 field.
		box(BodyDef.BodyType.KinematicBody, 2.7f, -0.2f, 2.7f, 0.2f, 0, 1, levelInst, levelInst);
		// The inner faces of the walls lie at x 0 and 5.4 and at y 0 and 9.
		box(BodyDef.BodyType.KinematicBody, -0.2f, 4.5f, 0.2f, 4.5f, 0, 1, levelInst, levelInst);
		box(BodyDef.BodyType.KinematicBody, 5.6f, 4.5f, 0.2f, 4.5f, 0, 1, levelInst, levelInst);
		box(BodyDef.BodyType.KinematicBody, 2.7f, 9.2f, 2.7f, 0.2f, 0, 1, levelInst, levelInst);
		// 85 degrees from horizontal: each side wall is met at 0.35 units/s, under the threshold.
		float angle = (float) Math.toRadians(85);
		// vx ≈ 0.353 and vy ≈ -4.035. The ball's edge reaches the right wall at 5.4 after about
		// 0.7 s, below the 1 unit/s threshold and against a wall with restitution 0, so the speed
		// holds only if preSolve makes the contact elastic.
		Ball ball = ballAt(5.0f, 4.5f, 4.05f * (float) Math.cos(angle), -4.05f * (float) Math.sin(angle));

		int sideBounces = 0;
		float vx = ball.body.getLinearVelocity().x;
		for (int i = 0; i < 600; i++) {
			world.step(1 / 60f, 8, 3);
			Vector2 velocity = ball.body.getLinearVelocity();
			// The speed is checked after every step, so a single lossy contact fails the test.
			assertEquals(4.05f, velocity.len(), 1e-3f);
			// A reversal of the sign of vx counts as one side-wall bounce.
			if (Math.signum(velocity.x) == -Math.signum(vx))
				sideBounces++;
			vx = velocity.x;
		}
		// In 600 steps (10 s) the ball must meet a side wall at least once.
		assertTrue(sideBounces >= 1);
	}
}
