package com.evvitro.games.lib.glutil;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.NSData;

/**
 * One attribute of a vertex: the GL location it is bound to (index), the name slot in GLUtil's
 * attribute names (customIndex), and the component count and GL component type handed to
 * glVertexAttribPointer.
 */
public class VertexAttribute {
	public int customIndex;
	public GLKVertexAttribType index;
	public int size;
	public int type;

	public VertexAttribute(int customIndex, GLKVertexAttribType index, int size, int type) {
		this.customIndex = customIndex;
		this.index = index;
		this.size = size;
		this.type = type;
	}

	public enum GLKVertexAttribType {
		GLKVertexAttribPosition(0),
		GLKVertexAttribNormal(1),
		GLKVertexAttribColor(2),
		GLKVertexAttribTexCoord0(3),
		GLKVertexAttribTexCoord1(4);
		private final byte value;        private GLKVertexAttribType(int newValue) {  value = (byte)newValue; }        public int getValue() {  return value; }

		/**
		 * Unknown values return null.
		 */
		public static GLKVertexAttribType getItem(int v) {
			GLKVertexAttribType result = null;
			switch (v) {
				case 0: result = GLKVertexAttribPosition; break;
				case 1: result = GLKVertexAttribNormal; break;
				case 2: result = GLKVertexAttribColor; break;
				case 3: result = GLKVertexAttribTexCoord0; break;
				case 4: result = GLKVertexAttribTexCoord1; break;
			}
			return result;
		}
		public static GLKVertexAttribType getFromData(NSData data, IntRef index) {  return getItem(data.getByte(index)); }
	}
}
