/*
 * Contract for updatable, transformable entities: update takes the frame delta, Move takes a
 * distance, and each transform method comes both as an STVector3 form and as an x, y, z form.
 */
package com.evvitro.games.engine.core;

public interface ISTEntity {
	public void update(float delta);

	public void Move(float distance);

	public void Rotate(STVector3 r);

	public void Scale(STVector3 s);

	public void Translate(STVector3 t);

	public void Translate(float x, float y, float z);

	public void SetDirection(STVector3 d);

	public void SetDirection(float x, float y, float z);

	public void SetPivot(STVector3 p);

	public void SetPivot(float x, float y, float z);

	public void SetPosition(STVector3 p);

	public void SetPosition(float x, float y, float z);

	public void SetRotation(STVector3 r);

	public void SetRotation(float x, float y, float z);

	public void SetScale(STVector3 s);

	public void SetScale(float x, float y, float z);
}
