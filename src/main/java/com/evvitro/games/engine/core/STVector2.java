/*
 * libGDX Vector2 subclass whose overrides return STVector2 for chaining, adding conversions to and
 * from android.graphics.Point and CGPoint.
 */
package com.evvitro.games.engine.core;

import android.graphics.Point;

import com.badlogic.gdx.math.Vector2;
import com.evvitro.games.lib.interop.CGPoint;

public class STVector2 extends Vector2 {
	 
	private static final long serialVersionUID = -6747819363734948663L;
	/**
	 * Shared mutable instances; changing their components affects every user.
	 */
	public static STVector2 zero = new STVector2(0, 0);
	public static STVector2 one = new STVector2(1, 1);
	
	public CGPoint asCGPoint() {
		return new CGPoint(x, y);
	}
	public STVector2() {
	}

	
	public STVector2(float d, float e) {
		super(d, e);
	}
	
	public STVector2(Vector2 c) {
		super(c);
	}

	@Override
	public STVector2 sub(Vector2 v) {
		sub(v.x, v.y);
		return this;
	}

	public STVector2 sub(Point v) {
		sub(v.x, v.y);
		return this;
	}
	
	/**
	 * Zeroes the smaller-magnitude component, and x on ties: (3, -5) becomes (0, -5) and (2, 2)
	 * becomes (2, 0).
	 */
	public STVector2  projectionMax() {
		if (Math.abs(x) > Math.abs(y)) {
			y = 0;
		} else 
			x = 0;
		return this;
	}
	
	public Point asNewIntPoint() {
		// Each coordinate becomes its sign: (-3.5, 0) gives (-1, 0), because 0/0 is NaN and
		// casting NaN to int yields 0.
		return  new Point((int)(x/Math.abs(x)), (int)(y/Math.abs(y)));
	}

	public STVector2 set(STVector2 point) {
		x = point.x;
		y = point.y;
		return this;
	}

	public STVector2 set(Point point) {
		x = point.x;
		y = point.y;
		return this;
	}

	@Override
	public STVector2 set(float a, float b) {
		this.x = a;
		this.y = b;
		return this;
	};

	public STVector2 AddAsNew(Vector2 v) {
		return new STVector2(x + v.x, y + v.y);
	}


	@Override
	public STVector2 scl(float scalar) {
		super.scl(scalar);
		return this;
	}

	@Override
	public STVector2 add(float x, float y) {
		super.add(x, y);
		return this;
	}
	
}
