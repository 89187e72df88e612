/*
 * Global static pools built when the class is first initialized, in declaration order, each
 * constructor registering itself in STPool.pools; callers draw reusable objects or precomputed
 * random numbers from them instead of allocating.
 */
package com.evvitro.games.engine.core;

import com.badlogic.gdx.math.Vector2;
import com.mitavan.grakk.breckbriekir.game.core.GameObjectDistanceWrapper;
import com.evvitro.games.lib.glutil.SimpleTransformation;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.UIEvent;
import com.evvitro.games.lib.interop.UITouch;
import com.evvitro.games.lib.util.FloatColor;
import com.evvitro.games.lib.util.FloatPoint;

public class P {

	/**
	 * Empty body, yet calling it triggers class initialization and thereby builds every pool
	 * below.
	 */
	public static void initPools() {

	}

	public static ObjectPool<GameObjectDistanceWrapper> GODW = new ObjectPool<>(new GameObjectDistanceWrapper[2000], "GameObjectDistanceWrapper");
	public static ObjectPool<GLKMatrix4> M4 = new ObjectPool<>(new GLKMatrix4[100], "GLKMatrix4");
	public static Vec2Pool V2 = new Vec2Pool(new Vector2[2000], "Vect2");
	public static FloatPointPool FP = new FloatPointPool(new FloatPoint[1000], "FloatPoint");
	public static ObjectPool<FloatColor> FC = new ObjectPool<>(new FloatColor[250], "FloatColor");
	public static ObjectPool<SimpleTransformation> ST = new ObjectPool<>(new SimpleTransformation[250], "SimpleTransformation");
	public static ObjectPool<UITouch> UIT = new ObjectPool<>(new UITouch[100], "UITouch", new ObjectPoolInstanciator<UITouch>() {
		@Override
		public UITouch createNewInstance() {
			return new UITouch(0, 0, 0);
		}
	});
	public static ObjectPool<UIEvent> UIE = new ObjectPool<>(new UIEvent[100], "UIEvent", new ObjectPoolInstanciator<UIEvent>() {
		@Override
		public UIEvent createNewInstance() {
			return new UIEvent(null);
		}
	});
	/**
	 * Random values are drawn once at load, so a pool repeats its sequence after as many calls as
	 * it has slots, for example every 10000 draws from RndInt.
	 */
	public static IntPool RndInt = new IntPool(10000, "RndInt") {

		@Override
		protected int init(int index) {
			return M.rnd.nextInt();
		}
	};

	public static IntPool RndAbsInt = new IntPool(100000, "RndAbsInt") {

		@Override
		protected int init(int index) {
			return M.abs(M.rnd.nextInt());
		}
	};

	public static FloatPool RndFloat = new FloatPool(10000, "RndFloat") {

		@Override
		protected float init(int index) {
			// nextFloat is in [0, 1), so scaling by 2 and subtracting 1 gives [-1, 1); 0.25
			// becomes -0.5.
			return (M.rnd.nextFloat() * 2) - 1.0f;
		}
	};

	/**
	 * Covers [0, 1) directly, as does RndAbsDouble below.
	 */
	public static FloatPool RndAbsFloat = new FloatPool(10000, "RndAbsFloat") {

		@Override
		protected float init(int index) {
			return M.rnd.nextFloat();
		}
	};
	
	public static DoublePool RndDouble = new DoublePool(10000, "RndDouble") {

		@Override
		protected double init(int index) {
			return (M.rnd.nextDouble() * 2) - 1.0;
		}
	};
	
	public static DoublePool RndAbsDouble = new DoublePool(10000, "RndAbsDouble") {

		@Override
		protected double init(int index) {
			return M.rnd.nextDouble();
		}
	};
	
	/**
	 * Single shared scratch instances; whatever one caller stores is kept only until the next
	 * write by any code.
	 */
	public static Vector2 tmp0V2 = new Vector2();
	public static FloatPoint tmp0FP = new FloatPoint();
	public static GLKMatrix4 tmp0M4 = new GLKMatrix4();

}
