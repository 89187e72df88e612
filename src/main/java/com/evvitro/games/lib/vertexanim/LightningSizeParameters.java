package com.evvitro.games.lib.vertexanim;

/**
 * One beam size of a lightning: the number of points along it, its length and width, and the
 * scale of the beam texture across it. widthMultiplier (width per unit of length) is filled in by
 * LightningVertexData.
 */
public class LightningSizeParameters {
	public int point;
	public float length;
	public float width;
	public float textureScale;
	public float widthMultiplier;

	public LightningSizeParameters(int point, float length, float width, float textureScale) {
		this.point = point;
		this.length = length;
		this.width = width;
		this.textureScale = textureScale;
	}
}
