/*
 * Extends libGDX's Vector3 with equality tests against separate components and arrays,
 * construction and setting from 2D vectors, and scaling that either returns a scaled copy or
 * scales in place. The set, scale and add variants return this so calls can chain.
 */
package com.evvitro.games.engine.core;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

public class STVector3  extends Vector3 {
	private static final long serialVersionUID = 7685873301129206583L;

	public float[] asArray() {
		return (new float[] {x, y, z});
	}

    /**
     * Compares with exact float equality, so NaN components never match while 0.0f and -0.0f do.
     */
    public boolean equals(float _x, float _y, float _z) {
        return (x==_x && y==_y && z==_z);
    }

    public boolean equals(float[] v) {
        return equals(v[0], v[1], v[2]);
    }

    /**
     * Bytes widen to float, and either array form needs at least three elements.
     */
    public boolean equals(byte[] v) {
        return equals(v[0], v[1], v[2]);
    }

	public STVector3(float _x, float _y, float _z) {
		super(_x, _y, _z);
	}
	
	public STVector3(STVector3 v) {
		super(v);
	}
	
	public STVector3(STVector2 v) {
		super(v.x, v.y, 0);
	}

	public STVector3(Vector3 v) {
		super(v);
	}

    @Override
    public STVector3 set(Vector3 v) {
        set(v.x, v.y, v.z);
        return this;
    }

    public STVector3 set(float v) {
        set(v, v, v);
        return this;
    }


    /**
     * Only x and y change; z keeps its current value.
     */
    public STVector3 set(Vector2 v) {
        set(v.x, v.y, z);
        return this;
    }
    
	public STVector3 getScale(STVector3 v) {
		STVector3 r = new STVector3(this);
		r.scl(v);
		return r;
	}
	
	public STVector3 getScale(float s) {
		STVector3 r = new STVector3(this);
		r.scl(s);
		return r;
	}
	
	public STVector3 selfSale(STVector3 v) {
		this.scl(v);
		return this;
	}
	
	public STVector3 selfScale(float s) {
		this.scl(s);
		return this;
	}

    public STVector3 add(STVector2 v) {
        add(v.x, v.y, 0);
        return this;
    }



    @Override
    public String toString() {
        return "(" + x + ", " + y + ", "+ z +")";
    }
}
