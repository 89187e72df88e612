/*
 * Entity holding pivot, position, rotation, scale and direction vectors with a cached
 * transformation matrix. Every setter and relative change marks dirty, and GetTransformation
 * rebuilds the matrix from those vectors only when dirty is set, then clears it.
 */
package com.evvitro.games.engine.core;

import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;

public class STEntity  implements ISTEntity{
	public STVector3 pivot = null;
	public STVector3 position = null;
	public STVector3 rotation = null;
	public STVector3 scale = null;
	public STVector3 direction = null;
	
	protected GLKMatrix4 addTrans = null;
	public GLKMatrix4 tmpMatrix = null;
	
	/**
	 * Starts false because the defaults, zero position, rotation and pivot with unit scale,
	 * already match the identity m built in the constructor.
	 */
	public boolean dirty=false;
	protected boolean matrixDirty=false;
		
	public STEntity() {
		super();
		pivot = new STVector3(0,0,0);
		position = new STVector3(0,0,0);
		rotation = new STVector3(0,0,0);
		scale = new STVector3(1f,1f,1f);
		direction = new STVector3(1,0,0);

		m = GLKit.GLKMatrix4Identity();
		addTrans = GLKit.GLKMatrix4Identity();
		tmpMatrix = new GLKMatrix4();
	}
	
	/**
	 * Cached result; code that writes the public vectors directly, or through getPosition, must
	 * also set dirty or this matrix stays stale.
	 */
	private GLKMatrix4 m;
	public GLKMatrix4 GetTransformation()
	{
		if (dirty)
			ComputeTransformation();	
		return m;
	}
	
	private void ComputeTransformation()
	{
		m.idt();
		m.mul(addTrans);
		m.idt();
		// The steps run in a fixed order: translation to position, rotations about the x, y and z
		// axes by the matching rotation components, scaling, then a translation by the pivot
		// scaled by -1; reordering them changes the result.
		m.translate(position);
		m.rotate(1, 0, 0, rotation.x);
		m.rotate(0, 1, 0, rotation.y);
		m.rotate(0, 0, 1, rotation.z);
		m.scale(scale.x, scale.y, scale.z);
		m.translate(pivot.getScale(-1.f));
		dirty = false;
	}
	
	@Override
	public void update(float delta)
	{
		
	}
	
	@Override
	public void SetPivot(STVector3 v) {
		pivot.set(v);
		dirty = true;
	}
	@Override
	public void SetPosition(STVector3 v) {
		position.set(v);
		dirty = true;
	}
	@Override
	public void SetRotation(STVector3 v) {
		rotation.set(v);
		dirty = true;
	}
	@Override
	public void SetScale(STVector3 v) {
		scale.set(v);
		dirty = true;
	}
	@Override
	public void Translate(STVector3 v) {
		position.add(v);
		dirty = true;
	}
	@Override
	public void Rotate(STVector3 v) {
		rotation.add(v);
		dirty = true;
	}
	@Override
	public void Scale(STVector3 v) {
		scale.scl(v);
		dirty = true;
	}
	public void Scale(float x, float y, float z) {
		scale.scl(x, y, z);
		dirty = true;
	}
	@Override
	public void SetDirection(STVector3 v) {
		direction.set(v);
		dirty = true;
	}
	@Override
	public void Move(float s) {
		// Adds direction times s without normalizing: direction (1, 0, 0) and s = 5 moves x by 5.
		position.add(direction.x * s, direction.y * s, direction.z * s);
		dirty = true;
	}
	
	@Override
	public void SetPivot(float x, float y, float z) {
		pivot.set(x, y, z);
		dirty = true;
	}
	@Override
	public void SetPosition(float x, float y, float z) {
		position.set(x, y, z);
		dirty = true;
	}
	@Override
	public void SetRotation(float pitch, float yaw, float roll) {
		rotation.set(pitch, yaw, roll);
		dirty = true;
	}
	@Override
	public void SetScale(float x, float y, float z) {
		scale.set(x, y, z);
		dirty = true;
	}
	public void SetScale(float v) {
		scale.set(v, v, v);
		dirty = true;
	}
	@Override
	public void SetDirection(float vx, float vy, float vz) {
		direction.set(vx, vy, vz);
		dirty = true;
	}
	
	public STVector3 getPosition() {
		return position;
	}
	@Override
	public void Translate(float x, float y, float z) {
		position.add(x, y, z);
		dirty = true;
		
	}
	
	
}
